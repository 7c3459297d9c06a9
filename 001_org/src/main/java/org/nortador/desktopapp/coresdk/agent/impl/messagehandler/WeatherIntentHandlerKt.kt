/*
 * Holds the GIVE_WEATHER intent name that WeatherIntentHandler matches on.
 */
@file:JvmName("WeatherIntentHandlerKt")

package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

const val INTENT_GIVE_WEATHER = "GIVE_WEATHER"
