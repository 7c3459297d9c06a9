/*
 * Logs analytics events that tie each shown recommendation to the RCU key presses and voice
 * transcripts that follow it within a minute. recommendationHasShown emits the recommendation text
 * into a shared flow. A collector started at construction restarts on each emission, launches two
 * listener jobs in the given scope and cancels both after 60 seconds or when a newer
 * recommendation arrives. Each event is built with EventBuilder and passed to the analytics
 * logger.
 */
package org.nortador.desktopapp.recommendations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.dataplatform.EventBuilder
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.sharedui.utils.RecommendationEvents
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

class RecommendationMetricTrackerImpl(
    private val analyticsLogger: AnalyticsLogger,
    private val observeUserTranscriptionUseCase: ObserveUserTranscriptionUseCase,
    private val keyEventProcessor: Lazy<KeyEventProcessor>,
    private val coroutineScope: CoroutineScope
) : RecommendationEvents {

    /**
     * With no replay or buffer, an emission made while no collector is active is dropped, and emit
     * suspends until the collector started in init takes it.
     */
    private val lastShownRecommendation = MutableSharedFlow<String>()

    init {
        coroutineScope.launch {
            // For each shown recommendation we listen for RCU key presses and voice commands
            // for 60 seconds and report them together with that recommendation, then we stop
            // collecting. A newly shown recommendation replaces the previous one.
            lastShownRecommendation.collectLatest { recommendation ->
                val rcuButtonEventListenerJob = coroutineScope.launch {
                    // The lazy processor is first resolved here, when the first recommendation is
                    // shown.
                    keyEventProcessor.value.keyEventPropagator.collect {
                        sendRcuKeyMetric(recommendation = recommendation, rcuKey = it.keyCode.name)
                    }
                }

                val userTranscriptionsEventListenerJob = coroutineScope.launch {
                    observeUserTranscriptionUseCase.userTranscription.collect {
                        sendVoiceCommandMetric(recommendation = recommendation, userTranscript = it.transcript)
                    }
                }

                try {
                    delay(60_000)
                } finally {
                    rcuButtonEventListenerJob.cancel()
                    userTranscriptionsEventListenerJob.cancel()
                }
            }
        }
    }

    private fun sendVoiceCommandMetric(recommendation: String, userTranscript: String) {
        val event = EventBuilder
            .create(USAGE_RECOMMENDATION_VOICE_COMMAND_EVENT_TYPE)
            .set(RECOMMENDATION_KEY, recommendation)
            .set(USER_TRANSCRIPTION_KEY, userTranscript)

        analyticsLogger.log(event)
    }

    private fun sendRcuKeyMetric(recommendation: String, rcuKey: String) {
        val event = EventBuilder
            .create(USAGE_RECOMMENDATION_KEY_PRESS_EVENT_TYPE)
            .set(RECOMMENDATION_KEY, recommendation)
            .set(RCU_KEY_CODE_KEY, rcuKey)

        analyticsLogger.log(event)
    }

    override fun recommendationHasShown(recommendation: String) {
        // Launched so callers don't suspend while emit waits for the collector.
        coroutineScope.launch {
            lastShownRecommendation.emit(recommendation)
        }
    }

    companion object {
        const val RECOMMENDATION_KEY = "Recommendation"
        const val USER_TRANSCRIPTION_KEY = "UserTranscription"
        const val RCU_KEY_CODE_KEY = "RcuKeyCode"

        const val USAGE_RECOMMENDATION_VOICE_COMMAND_EVENT_TYPE = "UsageRecommendationVoiceCommand"
        const val USAGE_RECOMMENDATION_KEY_PRESS_EVENT_TYPE = "UsageRecommendationKeyPress"
    }
}
