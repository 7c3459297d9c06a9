/*
 * Records one InvokeDeviceAgent event per agent message, with whether it was consumed, which agent
 * and version it targeted, and what kind of operation it carried. The operation type decides the
 * extra fields: key events reuse the RCU button logger's metadata, while actions and intents add
 * their name and, when present, their params as text.
 */
package org.nortador.core.analytics

import org.nortador.agent.model.Action
import org.nortador.agent.model.Intent
import org.nortador.agent.model.KeyEvent
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.operation
import org.nortador.agent.model.requestId
import org.nortador.agent.toKeyEvent
import org.nortador.dataplatform.EventBuilder
import org.nortador.dataplatform.OutcomeType

class AnalyticsInvokeAgentLogger(
    override val analyticsLogger: AnalyticsLogger
) : BaseAnalyticsLogger {
    override val eventTypeId: String = "InvokeDeviceAgent"

    fun logOperation(message: Message, consumed: Boolean) {
        val operation = message.operation
        val locator = Locator(message.destination)
        // Outcome is CONSUMED when the caller passes consumed = true and FAILED otherwise; no
        // other outcome is set here.
        val eventBuilder = EventBuilder
            .create(eventTypeId, message.requestId)
            .setOutcomeType(
                if (consumed) {
                    OutcomeType.CONSUMED
                } else {
                    OutcomeType.FAILED
                }
            )
            .setAgent(locator.agentName ?: "", locator.agentVersion ?: "")
        // An operation of any other type matches no branch, so the event is logged with only the
        // outcome and agent fields.
        when (operation) {
            is KeyEvent -> {
                eventBuilder.setOperation(MetricsOperationName.HANDLE_RCU_BUTTON.displayName)
                // Copies buttonId and action from the converted key event, the same keys the RCU
                // button activity event uses.
                val buttonMetadata = AnalyticsRcuButtonActivityLogger.getButtonMetadata(operation.toKeyEvent())
                for ((key, value) in buttonMetadata) {
                    eventBuilder[key] = value
                }
            }

            is Action -> {
                eventBuilder
                    .setOperation(MetricsOperationName.HANDLE_ACTION.displayName)
                    .setAction(operation.action)
                // Params are stored through toString, so their format follows that type; null
                // params add no field.
                operation.params?.let {
                    eventBuilder["actionParams"] = it.toString()
                }
            }

            is Intent -> {
                eventBuilder
                    .setOperation(MetricsOperationName.HANDLE_INTENT.displayName)
                    .setIntent(operation.intent)
                operation.params?.let {
                    eventBuilder["intentParams"] = it.toString()
                }
            }
        }
        log(eventBuilder)
    }

    /**
     * Metrics name and display name associated with agent operation
     * @param displayName same as metrics name but in camel case for better readability
     */
    private enum class MetricsOperationName(val displayName: String) {
        /**
         * displayName is the text written as the operation field, e.g. handleIntent for intents.
         */
        HANDLE_INTENT("handleIntent"),
        HANDLE_ACTION("handleAction"),
        HANDLE_RCU_BUTTON("handleRcuButton")
    }
}
