package org.nortador.desktopapp.coresdk.agent.impl

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.util.getString
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

/**
 * This is the agent that handles help intents
 * <p>
 * When the intent carries both an utterance and a content, a signed help center url is retrieved
 * and opened in the desktop browser. Otherwise the default help url is opened in the internal browser.
 *
 * @property stageConfig Config having full authority on its contents
 * @property internalBrowserAgent [DesktopAppAgent] to open up the default help url
 * @property nortadorRestServicesClient [NortadorRestServicesClient] to retrieve a signed help center url
 * @property desktopWrapper [DesktopWrapper] to open the signed help center url in the desktop browser
 *
 * @see buildOpenUrlAction
 * @see internalBrowserAgent
 * @see [NortadorRestServicesClient.getPairingUri]
 */
class HelpAgent(
    private val stageConfig: StageConfig,
    private val internalBrowserAgent: InternalBrowserAgent,
    private val nortadorRestServicesClient: NortadorRestServicesClient,
    private val desktopWrapper: DesktopWrapper
): DesktopAppAgent {
    companion object{
        const val HELP_INTENT = "HELP"
        const val TEACHER_GUIDE_INTENT = "TEACHER_GUIDE"
    }

    override val agentName: String = "Help"
    override var agentVersion: String = "1.1.0"

    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = emptySet()

    /**
     * This agent manages no short press keys, so key events are not expected here and any call
     * throws.
     */
    override suspend fun handleKeyEvent(event: KeyEvent): Nothing {
        throw UnsupportedOperationException()
    }

    override suspend fun handleIntent(
        intent: Intent,
        intentContext: IntentContext
    ) {
        // Both the help and teacher guide intents take the same path, and any other intent falls
        // through to the default handling of the agent.
        if ( intent.intent in listOf(HELP_INTENT, TEACHER_GUIDE_INTENT)){
            val userQuestion = intent.getString("content")
            // The utterance payload is sent as the context and the content payload as the
            // question, so the local names differ from the keys.
            val compressedContext = intent.getString("utterance")

            // If either value is null, empty or whitespace only, the signed help center lookup is
            // skipped and the default help url opens in the internal browser.
            if (compressedContext.isNullOrBlank() || userQuestion.isNullOrBlank()) {
                internalBrowserAgent.handleInternalAction(buildOpenUrlAction(stageConfig.environmentConfig.helpUrl))
            }else {
                // Both values are form encoded as UTF-8, so spaces become '+' and '&' or '='
                // cannot split the query. For example "how do I" becomes "how+do+I".
                val encodedContext = URLEncoder.encode(compressedContext, StandardCharsets.UTF_8)
                val encodedQuestion = URLEncoder.encode(userQuestion, StandardCharsets.UTF_8)

                val request =
                    "${stageConfig.environmentConfig.teacherPortalBaseUrl}${searchZendeskSubUrl}" +
                            "?utterance=${encodedContext}" +
                            "&query=${encodedQuestion}"
                // The returned string must parse as a URI, or browse never runs and the exception
                // escapes this handler.
                val routineTeacherPortalUri = nortadorRestServicesClient.getPairingUri(request)
                desktopWrapper.browse(URI(routineTeacherPortalUri))
            }
        } else {
            super.handleIntent(intent, intentContext)
        }
    }
}
