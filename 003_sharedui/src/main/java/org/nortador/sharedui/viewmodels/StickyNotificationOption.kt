/*
 * Sealed, so every option type must be declared within this module.
 */
package org.nortador.sharedui.viewmodels

sealed interface StickyNotificationOption
