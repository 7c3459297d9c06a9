package org.nortador.sharedui.fxviews.utils

/**
 * A label for describing when an application has stolen focus.
 */
enum class StealFocusReason {
    /**
     * Each value names a situation in which focus was taken.
     */
    ToolbarVisible,
    TimerVisible,
    Disambiguation,
}
