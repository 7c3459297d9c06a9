/*
 * Plays spoken text one request at a time. Play normalises the text, then under a mutex either
 * ignores a repeat of what is loading or playing, or cancels the current load and launches a new
 * one in the given scope. That job gets a playable from the factory, stops and awaits the previous
 * active one, then plays and records the new one; interrupt clears both under the same mutex.
 */
package org.nortador.desktopapp.texttospeech

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName

internal class TextToSpeechPlayerImpl(
    private val factory: TextToSpeechPlayableFactory,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : TextToSpeechPlayer {

    /**
     * Serialises play and interrupt, so checking and replacing pending happen as one step.
     */
    private val mutex = Mutex()

    private var pending: LoadJob? = null
    private var active: TextToSpeechPlayable? = null

    override suspend fun play(text: String) {
        // Lowercasing and trimming make "  Hello " and "hello" the same text, so both hit the
        // duplicate checks below.
        val sanitized = text.lowercase().trim()

        if (sanitized.isEmpty()) {
            logger.error("Playback ignored, empty text")
            return
        }

        playInternal(sanitized)
    }

    private suspend fun playInternal(text: String) {
        mutex.withLock {
            logger.debug("Playback requested, text '$text'")

            // Already pending/playing, ignore
            if (pending?.isActive == true && pending?.getText() == text) {
                logger.debug("Playback ignored, already pending, text: '$text'")
                return
            } else if (active?.text == text && active?.isPlaying == true) {
                logger.debug("Playback ignored, already playing, text: '$text'")
                // A newer load for other text is dropped, so it cannot replace what is already
                // playing this text.
                pending?.cancelAndJoin()
                return
            }

            // Cancel any current pending
            pending?.cancelAndJoin()

            // Load and wait for playback
            pending = LoadJob(
                text = text,
                job = scope.launch {
                    try {
                        logger.debug { "Loading playable ..., text '$text'" }
                        val playable = factory.get(text)

                        logger.debug { "Starting playback ..., text '$text'" }
                        // Interrupt and wait for finished previous active
                        active?.also {
                            it.interrupt()
                            it.awaitFinished()
                        }

                        // Play and set active
                        playable.play()
                        // Active is set only after play() returns, so if play() throws, the
                        // previous, already interrupted playable stays recorded as active.
                        active = playable
                    } catch (e: CancellationException) {
                        // Rethrown so that cancellation by a later request or by interrupt ends
                        // the job instead of being logged and counted as a failure.
                        throw e
                    } catch (t: Throwable) {
                        logger.error(t) { "Playback failed, text: '$text'" }
                        Metric.instance().counterIncrement(MetricName.TTS_ERROR)
                    }
                }
            )
        }
    }

    override suspend fun interrupt() {
        mutex.withLock {
            pending?.cancelAndJoin()
            pending = null

            active?.interrupt()
            active?.awaitFinished()
            active = null
        }
    }

    /**
     * Delegates every Job call to the launched job and keeps its text for the duplicate check in
     * playInternal.
     */
    private class LoadJob(
        private val text: String,
        private val job: Job
    ) : Job by job {
        fun getText(): String = text
    }
}
