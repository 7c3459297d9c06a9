/*
 * Defines the MDC key name used for the device id.
 */
@file:JvmName("LogbackServiceKt")

package org.nortador.desktopapp.log

val deviceIdMDCKey = "deviceId"
