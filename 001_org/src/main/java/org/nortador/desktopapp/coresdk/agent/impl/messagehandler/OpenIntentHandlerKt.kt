/*
 * Defines the intent names that OpenIntentHandler registers and matches on.
 */
@file:JvmName("OpenIntentHandlerKt")

package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

const val INTENT_OPEN_URL = "OPEN_URL"
const val INTENT_OPEN = "OPEN"
