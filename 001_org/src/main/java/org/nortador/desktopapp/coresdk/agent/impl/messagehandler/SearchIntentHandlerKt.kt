/*
 * Holds the SEARCH_ON_SITE intent name that SearchIntentHandler matches on.
 */
@file:JvmName("SearchIntentHandlerKt")

package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

const val INTENT_SEARCH_ON_SITE = "SEARCH_ON_SITE"
