/*
 * Layout sizes kept as Double compile-time constants shared across views. Because they are const,
 * their values are inlined at each use, so a change only takes effect where callers are
 * recompiled.
 */
package org.nortador.sharedui.res

object Dimens {
    /**
     * This is private, so only code inside this object can read it.
     */
    private const val xioBallPadding = 12.0
    const val xioBallSize = 48.0
    /**
     * (72 - 48) / 2 = 12, so the ring extends 12 beyond the ball on each side, the same as
     * xioBallPadding.
     */
    const val xioBallRingSize = 72.0
    const val xioBallRingWidth = 1.0
    const val rightSpacing = 16.0
    const val topSpacing = 16.0
    const val transcriptionBarHeight = 72.0
    const val transcriptTextSize = 22.0
    const val transcriptStartPadding = 18.0
    const val userAvatarSize = 40.0
    const val userAvatarPadding = 16.0
    const val transcriptionTopPadding = 12.0
    const val disambiguationMaxWidth = 348.0
    const val disambiguationItemHeight = 90.0
    const val disambiguationVerticalPadding = 24.0
    const val optionIconSize = 28.0
    const val optionButtonSize = 64.0
    const val optionButtonBgSize = 40.0
    const val indicatorCircleRad = 2.0
    const val indicatorArrowWidth = 17.0
    const val indicatorArrowHeight = 17.0
    const val indicatorButtonSize = 32.0
    const val ftueContainerWidth = 360.0
    const val ftueContainerHeight = 612.0
    const val ftueCloseIconSize = 48.0
    const val ftueIndicatorCircleRad = 5.0
    const val ftueIndicatorCircleSpacing = 10.0
    const val toolbarPopupMenuWidth = 204.0
    const val toolbarPopupMenuItemHeight = 46.0
    const val errorCloseIconSize = 17.0
    const val copyIconSize = 16.0
    const val drawableOverlayToolIconSize = 40.0
    /**
     * The timer sizes use upper-case names, unlike the rest. The compact height of 64 is under a
     * third of the full 224, while the width stays 514.
     */
    const val TIMER_W = 514.0
    const val TIMER_H = 224.0
    const val TIMER_H_COMPACT = 64.0
}
