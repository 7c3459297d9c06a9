/*
 * Holds a JSONPath expression that selects the top-level pair_token field.
 */
@file:JvmName("OAuth2HelperKt")

package org.nortador.desktopapp.http

const val jsonQuery ="$.pair_token"
