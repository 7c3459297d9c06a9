/*
 * Serves a rotating list of localized usage tips, each either a phrase to say or a link to click,
 * and remembers how far the user has got. The list is built at construction and rebuilt on a
 * background coroutine whenever the localization flow emits, then swapped in through an atomic
 * reference so a reader gets one complete list. The position starts from the stored index;
 * fetchNewRecommendation reads the tip at it, and usageRecommendationHasSeen advances it and saves
 * it through the DAO. Click tips start an IO coroutine that asks the REST client for a pairing URI
 * and opens it in the browser.
 */
package org.nortador.desktopapp.recommendations

import java.net.URI
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import mu.KotlinLogging

import org.jetbrains.annotations.VisibleForTesting
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.richText
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation

class UsageRecommendationRepoImpl(
    localizationContextFlow: StateFlow<LocalizationContext>,
    private val dao: RecommendationSettingsDao,
    private val desktopWrapper: DesktopWrapper,
    private val config: StageConfig,
    private val nortadorRestServicesClient: NortadorRestServicesClient
) : UsageRecommendationRepo {

    /**
     * Declared before the init block, so it is already filled when init reads its size.
     */
    @VisibleForTesting
    val recommendations = AtomicReference(buildRecommendations())

    private val logger = KotlinLogging.logger { }

    /**
     * Position in the list, kept between 0 and size minus 1 by the modulo in init and in
     * usageRecommendationHasSeen.
     */
    private var currentIdx: Int

    init {
        // Rebuild the localized texts whenever the localization changes
        CoroutineScope(Dispatchers.Default).launch {
            // The emitted context value is not used; each emission just calls buildRecommendations
            // again. A StateFlow emits its current value on collection, so one rebuild happens
            // right after start-up too.
            localizationContextFlow.collectLatest { recommendations.set(buildRecommendations()) }
        }
        // A stored index beyond the list wraps around: with 24 tips, a stored 30 resumes at 6.
        currentIdx = dao.get().lastShownIdx % recommendations.get().size
    }

    override suspend fun fetchNewRecommendation(): UsageRecommendation {
        val recommendationsArray = recommendations.get()
        // The modulo is applied again so the index stays in range even if a rebuilt list of
        // another length was swapped in since the last advance.
        return recommendationsArray[currentIdx % recommendationsArray.size]
    }

    /**
     * Moves to the next tip and wraps to the start: at index 23 of 24 the counter becomes 24, then
     * 0, and 0 is stored.
     */
    override fun usageRecommendationHasSeen() {
        // increment the counter
        currentIdx++
        currentIdx %= recommendations.get().size
        // Persisting here lets the next instance resume from this tip through the read in init.
        dao.update(currentIdx)
    }

    /**
     * Builds 24 tips. Their order is the rotation order, so adding, removing or reordering entries
     * changes which tip a saved index points to.
     */
    internal fun buildRecommendations() = listOf(
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_ANNOTATIONS}”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_SPOTLIGHT}”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX)
                b("“${Strings.SUGGESTION_WEATHER}”")
            }
        ),
        UsageRecommendation.ClickRecommendation(
            richText {
                u(Strings.CLICK)
                b(" ${Strings.SUGGESTION_SET_REMINDERS_SUFFIX}")
            }
        ) {
            // Only the portal path is given here; openTeacherToolkitService puts the configured
            // base URL in front of it.
            openTeacherToolkitService("/tools/reminders")
        },
        UsageRecommendation.ClickRecommendation(
            richText {
                u(Strings.CLICK)
                b(" ${Strings.SUGGESTION_SET_SHORTCUTS_SUFFIX}")
            }
        ) {
            openTeacherToolkitService("/tools/shortcuts")
        },
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX)
                b("“${Strings.SUGGESTION_TIMER}”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_VOLUME_PREFIX)
                b("“${Strings.SUGGESTION_VOLUME_SUFFIX}”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_YOUTUBE_SEARCH}”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX)
                b("“${Strings.SUGGESTION_CHAT_1}”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX)
                b("“${Strings.SUGGESTION_GOOGLE_SEARCH}”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TOO_MANY_TABS_PREFIX)
                b("“${Strings.SUGGESTION_TOO_MANY_TABS_SUFFIX}”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX)
                b("“${Strings.SUGGESTION_ZOOM}”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_JOKE_PREFIX)
                b("“${Strings.SUGGESTION_JOKE_SUFFIX}”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX)
                b("“${Strings.SUGGESTION_CHAT_2}”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_HELP_INFIX}”")
                // Trailing plain text follows the quoted phrase, with its own leading space.
                t(" ${Strings.SUGGESTION_HELP_SUFFIX}")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                // The destination name is a literal placed after the localized verb inside the
                // quotes, so it is not translated.
                b("“${Strings.SUGGESTION_OPEN} Google Drive.”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_CHAT_OPEN_INFIX}”")
                t(" ${Strings.SUGGESTION_CHAT_OPEN_SUFFIX}")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_CHAT_CLOSE_INFIX}”")
                t(" ${Strings.SUGGESTION_CHAT_CLOSE_SUFFIX}")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_STOP_TIMER_PREFIX)
                // Unlike the other tips, this text gets no added quotation marks.
                b(Strings.SUGGESTION_STOP_TIMER_SUFFIX)
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_MUTE_INFIX}”")
                t(" ${Strings.SUGGESTION_MUTE_SUFFIX}")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_UNMUTE_INFIX}”")
                t(" ${Strings.SUGGESTION_MUTE_SUFFIX}")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SHOW_WINDOWS_PREFIX)
                b("“${Strings.SUGGESTION_SHOW_WINDOWS_SUFFIX}”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_LOCK_SCREEN_PREFIX)
                b("“${Strings.SUGGESTION_LOCK_SCREEN_SUFFIX}”")
            }
        ),
        UsageRecommendation.UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                // The last entry; a trailing comma follows it, which Kotlin allows in argument
                // lists.
                b("“${Strings.SUGGESTION_OPEN} kahoot.”")
            }
        ),
    )

    /**
     * Called from the click lambdas, which only run when a tip is clicked, so the lambdas capture
     * the path and not a finished URL.
     */
    private fun openTeacherToolkitService(servicePath : String) {
        // Each click gets a new scope on the IO dispatcher, so the network call and the browser
        // launch do not block the caller, which returns at once.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The URL is formed by plain string concatenation, so the base URL must not end
                // with a slash if doubled slashes are unwanted: base plus "/tools/reminders".
                val pairingUri = nortadorRestServicesClient.getPairingUri(config.environmentConfig.teacherPortalBaseUrl + servicePath)
                desktopWrapper.browse(URI(pairingUri))
            } catch (t: Throwable) {
                logger.error(t) { "Error accessing Teacher Toolkit" }
            }
        }
    }
}
