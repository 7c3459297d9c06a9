/*
 * Holds the SCROLL intent name that ScrollIntentHandler matches on.
 */
@file:JvmName("ScrollIntentHandlerKt")

package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

const val INTENT_SCROLL = "SCROLL"
