/*
 * Turns each image asset's path into a classpath resource URL string, taking the paths from a
 * locale-specific bundle. setLocale replaces the active bundle. Each public property reads that
 * bundle only on its first access, then caches the resolved URL for the life of the process. So
 * setLocale must run before any asset is read, because a property already read keeps its earlier
 * path. A path with no matching resource throws IllegalStateException on that property's first
 * access, not at startup.
 */
package org.nortador.sharedui.res

import java.util.Locale

object ImageResources {

    /**
     * Starts as the default bundle, so any asset read before a setLocale call resolves from the
     * default paths.
     */
    private var resourceBundle: DefaultImageBundle = DefaultImageBundle()

    /**
     * Only swaps the bundle; properties whose lazy value was already computed keep that value.
     */
    fun setLocale(locale: Locale) {
        resourceBundle = getBundleForLocale(locale)
    }

    /**
     * Matching uses Locale equality, so language and country must both match: Locale("en", "GB")
     * picks the UK bundle, while Locale.ENGLISH, which has no country, falls to the default bundle
     * like any unlisted locale.
     */
    private fun getBundleForLocale(locale: Locale): DefaultImageBundle =
        when (locale) {
            Locale.US -> DefaultImageBundle()
            Locale.UK -> UKImageBundle()
            else -> DefaultImageBundle()
        }

    /**
     * Each lazy block runs once, on first read, and uses whichever bundle is current at that
     * moment; the default lazy mode synchronizes that first computation.
     */
    val icChat: String by lazy { resourceBundle.icChat.toResourcePath() }
    val icExplore: String by lazy { resourceBundle.icExplore.toResourcePath() }
    val icHelp: String by lazy { resourceBundle.icHelp.toResourcePath() }
    val icRemote: String by lazy { resourceBundle.icRemote.toResourcePath() }
    val icProfile: String by lazy { resourceBundle.icProfile.toResourcePath() }
    val icTeacherToolkit: String by lazy { resourceBundle.icTeacherToolkit.toResourcePath() }

    val icTimerClose: String by lazy { resourceBundle.icTimerClose.toResourcePath() }
    /**
     * The exposed name differs from the bundle field: icTimerCompact reads icTimerMinimize, and
     * icTimerExpand below reads icTimerMaximize.
     */
    val icTimerCompact: String by lazy { resourceBundle.icTimerMinimize.toResourcePath() }
    val icTimerHide: String by lazy { resourceBundle.icTimerHide.toResourcePath() }
    val icTimerExpand: String by lazy { resourceBundle.icTimerMaximize.toResourcePath() }
    val icTimerPause: String by lazy { resourceBundle.icTimerPause.toResourcePath() }
    val icTimerPlay: String by lazy { resourceBundle.icTimerPlay.toResourcePath() }

    val icHandDrawTool: String by lazy { resourceBundle.icHandDrawTool.toResourcePath() }
    val icStraightLineTool: String by lazy { resourceBundle.icStraightLineTool.toResourcePath() }
    val icRectangleTool: String by lazy { resourceBundle.icRectangleTool.toResourcePath() }
    val icEllipseTool: String by lazy { resourceBundle.icEllipseTool.toResourcePath() }
    val icArrowLeft: String by lazy { resourceBundle.icArrowLeft.toResourcePath() }
    val icArrowRight: String by lazy { resourceBundle.icArrowRight.toResourcePath() }
    val icFtueClose: String by lazy { resourceBundle.icFtueClose.toResourcePath() }

    val ftue1: String by lazy { resourceBundle.ftue1.toResourcePath() }
    val ftue2: String by lazy { resourceBundle.ftue2.toResourcePath() }
    val ftue3: String by lazy { resourceBundle.ftue3.toResourcePath() }
    val ftue4: String by lazy { resourceBundle.ftue4.toResourcePath() }
    val ftue5: String by lazy { resourceBundle.ftue5.toResourcePath() }
    val ftue6: String by lazy { resourceBundle.ftue6.toResourcePath() }
    val ftue7: String by lazy { resourceBundle.ftue7.toResourcePath() }
    val ftue8: String by lazy { resourceBundle.ftue8.toResourcePath() }

    val icTranscriptWarning: String by lazy { resourceBundle.icTranscriptWarning.toResourcePath() }
    val icTranscriptSuccess: String by lazy { resourceBundle.icTranscriptSuccess.toResourcePath() }
    val icTeacher: String by lazy { resourceBundle.icTeacher.toResourcePath() }

    val icAnnotationsUndo: String by lazy { resourceBundle.icAnnotationsUndo.toResourcePath() }
    val icAnnotationsRedo: String by lazy { resourceBundle.icAnnotationsRedo.toResourcePath() }
    val icAnnotationsClear: String by lazy { resourceBundle.icAnnotationsClear.toResourcePath() }
    val icAnnotationsClose: String by lazy { resourceBundle.icAnnotationsClose.toResourcePath() }
    val icErrorClose: String by lazy { resourceBundle.icErrorClose.toResourcePath() }
    val icCopy: String by lazy { resourceBundle.icCopy.toResourcePath() }

    val splashBackground: String by lazy { resourceBundle.splashBackground.toResourcePath() }
    val splashSpinner: String by lazy { resourceBundle.splashSpinner.toResourcePath() }

    val icCloseDialog: String by lazy { resourceBundle.icCloseDialog.toResourcePath() }
    val selectedTick: String by lazy { resourceBundle.selectedTick.toResourcePath() }

    val classNotesIcon: String by lazy { resourceBundle.classNotesIcon.toResourcePath() }

    /**
     * The bundle fields here have no ic prefix: icTimerSnack reads timerSnack, and the next two
     * follow the same pattern.
     */
    val icTimerSnack: String by lazy { resourceBundle.timerSnack.toResourcePath() }
    val icTimerFocus: String by lazy { resourceBundle.timerFocus.toResourcePath() }
    val icTimerBath: String by lazy { resourceBundle.timerBath.toResourcePath() }


    // Resolved against this object's class, not the String receiver's
    private fun String.toResourcePath() = this@ImageResources.javaClass.getResource(this)?.toString()
        ?: throw IllegalStateException("Image asset not found: $this")
}
