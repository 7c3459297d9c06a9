/*
 * Routes remote-control key events from a button provider to desktop agents. start launches one
 * coroutine that collects every event, sets a device-id logging context and calls process, logging
 * and counting any failure. process drops events while no peer id is known. When restricted keys
 * are disallowed, it rewrites restricted codes to IGNORED. It then sends codes registered for long
 * press through longPressService and all other codes down the short-press path. The short-press
 * path first re-emits the event on keyEventPropagator, then hands it to at most one agent chosen
 * by fixed precedence.
 */
package org.nortador.desktopapp.coresdk.rcu.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import mu.KotlinLogging
import mu.withLoggingContext
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.DesktopAppExtendedTimersAgent
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.storage.DeviceDataDao

internal class KeyEventProcessorImpl(
  private val rcuButtonProvider: RcuButtonProvider,
  private val keyCodesHandlerCache: KeyCodesHandlerCache,
  private val agentRepository: AgentRepository,
  private val padActionDefaultAgent: DesktopAppAgent,
  private val feedbackDefaultAgent: DesktopAppAgent,
  private val peerIdProvider: PeerIdProvider,
  private val deviceDataDao: DeviceDataDao,
  private val longPressService: LongPressService,
  private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : KeyEventProcessor {

  private var keyEventProcessingJob: Job? = null

  private val logger = KotlinLogging.logger {}
  /**
   * Resolved at construction: single throws unless exactly one cached handler lists SHORTCUT_1
   * among its short-press codes, and the cast throws if that handler's agent is not a
   * RoutineClientAgent.
   */
  private val routineAgent: RoutineClientAgent =
    keyCodesHandlerCache
      .cachedHandler
      .single { it.shortPressKeyCodes.contains(KeyCode.SHORTCUT_1) }
      .agent as RoutineClientAgent

  /**
   * Also resolved at construction, and throws unless exactly one cached handler's agent is a
   * DesktopAppExtendedTimersAgent.
   */
  private val desktopAppExtendedTimersAgent: DesktopAppExtendedTimersAgent =
    keyCodesHandlerCache
      .cachedHandler
      .map { it.agent }
      .filterIsInstance<DesktopAppExtendedTimersAgent>()
      .single()

  /**
   * Starts as true, so no event is rewritten to IGNORED until setRestrictedKeysAllowed(false) is
   * called.
   */
  private var areRestrictedKeysAllowed = true

  private val _keyEventPropagator = MutableSharedFlow<KeyEvent>()
  override val keyEventPropagator = _keyEventPropagator.asSharedFlow()

  override fun start() {
    // The elvis keeps a job that already exists, so calling start again launches no second
    // collector; stop clears the field so a later start can launch a new one.
    keyEventProcessingJob =
      keyEventProcessingJob
        ?: scope.launch {
          logger.info { "Launching key event processor" }
          rcuButtonProvider.events.collect {
            withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
              // Failures are caught per event, so one bad event is logged and counted while
              // collection goes on with the next event.
              runCatching { process(it) }
                .onFailure { exception ->
                  logger.warn(
                    "Unexpected error processing key event: $it: ${exception.message}",
                    exception
                  )
                  Metric.instance().counterIncrement(MetricName.RCU_ERROR)
                }
            }
          }
        }
  }

  override fun stop() {
    keyEventProcessingJob?.cancel()
    logger.info { "Stopped key event processor" }
    keyEventProcessingJob = null
  }

  override fun setRestrictedKeysAllowed(restrictedKeysAllowed: Boolean) {
    areRestrictedKeysAllowed = restrictedKeysAllowed
    logger.info {
      "Restricted keys are now: ${if (areRestrictedKeysAllowed) "allowed" else "NOT allowed"}"
    }
  }

  internal suspend fun process(event: KeyEvent) {
    // Until the peer id stream holds a value, events are dropped with no log and no metric.
    if (peerIdProvider.peerIdStream.value == null) return
    // Restricted means any code outside unrestrictedKeyCodes. For example, VOL_PLUS is never
    // ignored, while THUMBS_UP becomes IGNORED once restricted keys are disallowed.
    var isRestrictedKey = isRestrictedKeyCode(event.keyCode)
    var isRestrictedKeyIgnored = isRestrictedKey && !areRestrictedKeysAllowed

    logger.debug {
      "Received key event with action: ${event.keyAction} and code: ${event.keyCode} " +
        if (isRestrictedKeyIgnored) "(restricted, will ignore it)" else ""
    }
    var finalEvent = event
    if (isRestrictedKeyIgnored) {
      // Only Down is counted, so one press-and-release adds one to the ignored counter.
      if (event.keyAction == KeyEventAction.Down) {
        Metric.instance().counterIncrement(MetricName.RCU_IGNORED)
      }
      // The event keeps its action and is still routed below, so a handler that lists IGNORED
      // among its codes receives it.
      finalEvent = event.copy(keyCode = KeyCode.IGNORED)
    }
    val isCandidateForLongPress =
      keyCodesHandlerCache.cachedHandler.any {
        it.longPressKeyCodes.contains(finalEvent.keyCode)
      }
    if (isCandidateForLongPress) {
      handlePotentialLongPressKeyEvent(finalEvent)
    } else {
      processShortPressKeyEvent(finalEvent)
    }
  }

  private suspend fun handlePotentialLongPressKeyEvent(finalEvent: KeyEvent) {
    // When the service does not report a long press, a Down is dropped. An Up becomes a short
    // press unless the service says to ignore the release.
    if (longPressService.shouldProcessLongPress(finalEvent.keyAction)) {
      processLongPressKeyEvent(finalEvent)
    } else {
      when (finalEvent.keyAction) {
        KeyEventAction.Up -> {
          if (!longPressService.shouldIgnoreButtonRelease()) {
            processShortPressKeyEvent(finalEvent)
          }
        }
        KeyEventAction.Down -> {
          /* ignore */
        }
      }
    }
  }

  private suspend fun processShortPressKeyEvent(finalEvent: KeyEvent) {
    logger.info { "Processing short press event: $finalEvent" }
    // Every short-press event is emitted here before dispatch, including air mouse ones. Emitting
    // on a MutableSharedFlow with no buffer suspends until all current subscribers have received
    // the event.
    _keyEventPropagator.emit(finalEvent)

    // Order matters: the shortcut and timer checks run before the code-set checks, so any event
    // either agent claims never reaches the focused-agent lookup.
    when {
      routineAgent.isShortcutEvent(finalEvent) -> routineAgent.handleKeyEvent(finalEvent)
      desktopAppExtendedTimersAgent.isTimerEvent(finalEvent) ->
        desktopAppExtendedTimersAgent.handleKeyEvent(finalEvent)
      finalEvent.keyCode == KeyCode.AIRMOUSE -> {
        // Air mouse key events are not dispatched to any agent
      }
      padActionCodes.contains(finalEvent.keyCode) ->
        processPadActionCodes(finalEvent, padActionDefaultAgent)
      feedbackCodes.contains(finalEvent.keyCode) ->
        processCodesForMultipleAgents(finalEvent, feedbackDefaultAgent)
      else -> {
        val handler =
          keyCodesHandlerCache.cachedHandler.firstOrNull {
            it.shortPressKeyCodes.contains(finalEvent.keyCode)
          }
        // A code that no cached handler lists for short press is dropped silently.
        handler?.agent?.handleKeyEvent(finalEvent)
      }
    }
  }

  private suspend fun processLongPressKeyEvent(finalEvent: KeyEvent) {
    val handler =
      keyCodesHandlerCache.cachedHandler.firstOrNull {
        it.longPressKeyCodes.contains(finalEvent.keyCode)
      }
    // The warning is logged whenever the chain yields null, for example when no cached handler
    // lists the code for long press.
    handler?.agent?.handleLongPressEvent(finalEvent)
      ?: logger.warn("No agent found to handle long press event: $finalEvent")
  }

  private fun isRestrictedKeyCode(keyCode: KeyCode) = !unrestrictedKeyCodes.contains(keyCode)

  private suspend fun processPadActionCodes(event: KeyEvent, defaultAgent: DesktopAppAgent) {
    processCodesForMultipleAgents(event, defaultAgent)
  }

  private suspend fun processCodesForMultipleAgents(
    event: KeyEvent,
    defaultAgent: DesktopAppAgent
  ) {
    logger.info { "Process codes for multiple agents: ${event.keyCode}" }
    val handler =
      keyCodesHandlerCache.cachedHandler.filter { it.shortPressKeyCodes.contains(event.keyCode) }

    // Among the handlers listing the code, only one whose agent name equals the focused foreground
    // agent receives the event. If none matches, or more than one distinct handler matches,
    // singleOrNull yields null and defaultAgent handles the event instead.
    handler.toSet().singleOrNull { it.agent?.agentName == agentRepository.foregroundAgentStream.value.focused }?.agent?.handleKeyEvent(event)?:defaultAgent.handleKeyEvent(event)
  }

  companion object {
    private val volumeKeyCodes = setOf(KeyCode.VOL_PLUS, KeyCode.VOL_MINUS, KeyCode.MUTE_SPEAKER)
    val padActionCodes =
      setOf(KeyCode.UP, KeyCode.DOWN, KeyCode.LEFT, KeyCode.RIGHT, KeyCode.SELECT, KeyCode.BACK)
    val feedbackCodes = setOf(KeyCode.THUMBS_DOWN, KeyCode.THUMBS_UP)
    /**
     * This is the union of the volume and pad sets plus OVERLAY. For example, BACK, MUTE_SPEAKER
     * and OVERLAY pass through even when restricted keys are disallowed.
     */
    val unrestrictedKeyCodes = volumeKeyCodes + padActionCodes + KeyCode.OVERLAY
  }
}
