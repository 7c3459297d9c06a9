package org.nortador.timers.domain

import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.SoundEffectPlayer
import org.nortador.timers.domain.ExtendedTimer.State.Finished
import org.nortador.timers.domain.ExtendedTimer.State.Paused
import org.nortador.timers.domain.ExtendedTimer.State.Running
import org.nortador.timers.domain.ExtendedTimer.Style
import org.nortador.timers.domain.ExtendedTimer.Visibility

/**
 * Holds the timers and counts them down. Each running timer has its own ticker that takes one
 * second off per tick; a timer that reaches zero is finished, shown and rings until it is
 * restarted, extended or cancelled, or the sound is stopped.
 */
class ExtendedTimersBL(
    private val tickerFactory: TickerFactory,
    private val timerResourceProvider: ResourcesProvider,
    private val soundEffectPlayer: SoundEffectPlayer,
    private val appScope: CoroutineScope,
) {
    private val logger = KotlinLogging.logger { }

    /**
     * create appends, so the list keeps creation order.
     */
    private val _timers = MutableStateFlow<List<ExtendedTimer>>(emptyList())

    /**
     * The timers in the order they were created.
     */
    val timers: StateFlow<List<ExtendedTimer>> = _timers.asStateFlow()

    /**
     * At most one ticker per id; startTicker cancels any earlier one.
     */
    private val tickers = ConcurrentHashMap<String, Job>()

    /**
     * Tags given at creation. A timer without one shows its style's theme name, which follows the
     * locale.
     */
    private val givenTags = ConcurrentHashMap<String, String>()

    /**
     * Serializes the commands that stop and start tickers.
     */
    private val mutex = Mutex()

    /**
     * Calls onAdd with the id of each timer that appears and onRemove with the id of each timer
     * that goes, both in appScope. Theme tags are read again whenever the locale changes.
     */
    fun start(locale: StateFlow<String>, onAdd: (String) -> Unit, onRemove: (String) -> Unit) {
        // known starts empty, so every timer already present when this runs is passed to onAdd.
        appScope.launch {
            var known = emptySet<String>()
            timers.collect { list ->
                val ids = list.map { it.id }
                ids.filter { it !in known }.forEach(onAdd)
                known.filter { it !in ids }.forEach(onRemove)
                known = ids.toSet()
            }
        }
        appScope.launch {
            // A StateFlow delivers its current value at once, so tags are also resolved on start.
            // Given tags stay; only theme tags change.
            locale.collect {
                _timers.update { list -> list.map { it.copy(tag = tagOf(it.id, it.style)) } }
            }
        }
    }

    /**
     * Adds a running timer of the given time, shown and expanded.
     */
    fun create(id: String, tag: String?, style: Style, time: Duration) {
        // Stored before tagOf runs, so a given tag wins over the theme name.
        if (tag != null) {
            givenTags[id] = tag
        }
        val timer = ExtendedTimer(
            id = id,
            tag = tagOf(id, style),
            style = style,
            state = Running,
            visibility = Visibility.Visible,
            expanded = true,
            initialDuration = time,
            remainingDuration = time,
        )
        // The timer must be in the list before its ticker starts; a tick that finds no timer ends
        // the ticker. This runs without the mutex.
        _timers.update { it + timer }
        startTicker(id)
        logger.info { "Timer $id created: $time, $style" }
    }

    /**
     * A paused timer runs on from where it was paused; a finished one starts again from its
     * initial time.
     */
    suspend fun resume(id: String) {
        mutex.withLock {
            val timer = find(id) ?: return
            when (timer.state) {
                // Returns before startTicker, so the existing ticker is kept.
                Running -> return
                Paused -> updateTimer(id) { it.copy(state = Running) }
                Finished -> {
                    updateTimer(id) { it.copy(state = Running, remainingDuration = it.initialDuration) }
                    // Runs after the update, so the resumed timer no longer counts as finished.
                    silenceIfNoneFinished()
                }
            }
            // pause stopped the old ticker, and a finished timer's ticker ended itself.
            startTicker(id)
            logger.info { "Timer $id resumed" }
        }
    }

    /**
     * Starts the timer again from its initial time, whatever its state.
     */
    suspend fun restart(id: String) {
        mutex.withLock {
            // Stopped before the update so no old tick counts against the restarted time.
            stopTicker(id)
            val before = updateTimer(id) { it.copy(state = Running, remainingDuration = it.initialDuration) } ?: return
            if (before.state == Finished) {
                silenceIfNoneFinished()
            }
            startTicker(id)
            logger.info { "Timer $id restarted" }
        }
    }

    /**
     * Only a running timer pauses. The part of a second since the last tick is not counted.
     */
    suspend fun pause(id: String) {
        mutex.withLock {
            // cancelAndJoin waits for the ticker to end, so no tick lands after the pause.
            stopTicker(id)
            // Checked inside the transform: a paused or finished timer is left unchanged.
            updateTimer(id) { if (it.state == Running) it.copy(state = Paused) else it }
            logger.info { "Timer $id paused" }
        }
    }

    suspend fun cancel(id: String) {
        mutex.withLock {
            stopTicker(id)
            // getAndUpdate returns the list before removal, to tell whether the removed timer was
            // finished.
            val before = _timers.getAndUpdate { list -> list.filterNot { it.id == id } }
            givenTags.remove(id)
            if (before.any { it.id == id && it.state == Finished }) {
                silenceIfNoneFinished()
            }
            logger.info { "Timer $id cancelled" }
        }
    }

    /**
     * Adds the duration to the remaining and to the initial time. A finished timer starts again
     * with the duration alone.
     */
    suspend fun extend(id: String, duration: Duration) {
        mutex.withLock {
            val before = updateTimer(id) { timer ->
                if (timer.state == Finished) {
                    // Example: a finished timer extended by 5 min runs 5 min, initial time 5 min.
                    timer.copy(state = Running, initialDuration = duration, remainingDuration = duration)
                } else {
                    // Example: 10 min initial, 3 left, plus 5 min gives 15 initial, 8 left.
                    timer.copy(
                        initialDuration = timer.initialDuration + duration,
                        remainingDuration = timer.remainingDuration + duration
                    )
                }
            } ?: return
            // Only a finished timer needs a new ticker; a running one keeps its own, a paused one
            // stays paused.
            if (before.state == Finished) {
                silenceIfNoneFinished()
                startTicker(id)
            }
            logger.info { "Timer $id extended by $duration" }
        }
    }

    /**
     * Visibility and size do not touch tickers, so these skip the mutex.
     */
    fun show(id: String) {
        updateTimer(id) { it.copy(visibility = Visibility.Visible) }
    }

    fun hide(id: String) {
        updateTimer(id) { it.copy(visibility = Visibility.Hidden) }
    }

    fun compact(id: String) {
        updateTimer(id) { it.copy(expanded = false) }
    }

    fun expand(id: String) {
        updateTimer(id) { it.copy(expanded = true) }
    }

    /**
     * The play/pause button: pauses a running timer, resumes a paused one, restarts a finished one.
     */
    suspend fun onPlayPauseClick(id: String) {
        // The state is read outside the lock; pause and resume check it again under the lock.
        when (find(id)?.state) {
            Running -> pause(id)
            Paused, Finished -> resume(id)
            null -> Unit
        }
    }

    fun isPlayingSound(): Boolean = soundEffectPlayer.isPlaying()

    fun stopSound() {
        soundEffectPlayer.stop()
    }

    private fun find(id: String): ExtendedTimer? = _timers.value.find { it.id == id }

    /**
     * Replaces the timer with the given id by transform's result; returns the timer as it was, or
     * null if there is none.
     */
    private fun updateTimer(id: String, transform: (ExtendedTimer) -> ExtendedTimer): ExtendedTimer? =
        _timers.getAndUpdate { list -> list.map { if (it.id == id) transform(it) else it } }
            .find { it.id == id }

    /**
     * Default has no theme name, so a Default timer without a given tag has an empty tag.
     */
    private fun tagOf(id: String, style: Style): String =
        givenTags[id] ?: when (style) {
            Style.Focus -> timerResourceProvider.getFocus()
            Style.Snack -> timerResourceProvider.getSnack()
            Style.Bathroom -> timerResourceProvider.getBathroom()
            Style.Default -> ""
        }

    private fun startTicker(id: String) {
        // put returns the previous job for that id, which is cancelled but not joined.
        tickers.put(id, tickerFactory.create(TICK_PERIOD) { tick(id) })?.cancel()
    }

    private suspend fun stopTicker(id: String) {
        tickers.remove(id)?.cancelAndJoin()
    }

    /**
     * Counts the timer down by one tick; returns whether its ticker goes on.
     */
    private fun tick(id: String): Boolean {
        // A timer that is gone, such as a cancelled one, ends its ticker.
        val before = updateTimer(id) { it.countDown() } ?: return false
        if (before.state != Running) {
            return false
        }
        // updateTimer returns the old value, so the count-down is recomputed to learn whether this
        // tick finished it. The ring plays once and the ticker ends.
        if (before.countDown().state == Finished) {
            logger.info { "Timer $id finished" }
            soundEffectPlayer.playTimer()
            return false
        }
        return true
    }

    private fun ExtendedTimer.countDown(): ExtendedTimer {
        if (state != Running) {
            return this
        }
        val left = remainingDuration - TICK_PERIOD
        return if (left > Duration.ZERO) {
            copy(remainingDuration = left)
        } else {
            // Forced visible so a hidden timer shows when it rings. Example: 1 s left minus 1 s is
            // zero, so it finishes.
            copy(state = Finished, remainingDuration = Duration.ZERO, visibility = Visibility.Visible)
        }
    }

    /**
     * Called when a finished timer is restarted, extended or cancelled: the ring belongs to the
     * finished timers, so it stops once none is left.
     */
    private fun silenceIfNoneFinished() {
        // Checked after the change, so other finished timers keep ringing.
        if (_timers.value.none { it.state == Finished }) {
            soundEffectPlayer.stop()
        }
    }

    companion object {
        /**
         * One second per tick; pause drops the part of a second since the last tick.
         */
        private val TICK_PERIOD = 1.seconds
    }
}
