/*
 * Intent names that CloseTabsIntentHandler claims and matches against Intent.intent.
 */
@file:JvmName("CloseTabsIntentHandlerKt")

package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

const val INTENT_CLOSE_NAMED_TAB: String = "CLOSE_NAMED_TAB"

const val INTENT_CLOSE_CURRENT_TAB: String = "CLOSE_CURRENT_TAB"

const val INTENT_CLOSE_ALL_TABS: String = "CLOSE_ALL_TABS"
