/*
 * Combines toolbar, avatar and sticky-notification callbacks, so one object receives all three.
 */
package org.nortador.sharedui.fxviews.widget

import org.nortador.sharedui.fxviews.avatar.AvatarListener
import org.nortador.sharedui.fxviews.stickynotifs.StickyNotificationListener

interface WidgetListener : ToolbarListener, AvatarListener, StickyNotificationListener
