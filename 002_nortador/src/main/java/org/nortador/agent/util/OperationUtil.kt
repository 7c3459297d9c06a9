@file:JvmName("OperationUtil")

package org.nortador.agent.util

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.agent.Action
import org.nortador.agent.Intent

/**
 * Null when the param is absent, JSON null or not a primitive.
 */
fun Intent.getString(key: String): String? = params.getString(key)

fun Action.getString(key: String): String? = params.getString(key)

/**
 * Throws IllegalArgumentException when the param is missing.
 */
fun Intent.requireString(key: String): String = requireNotNull(getString(key)) { "Intent $intent: missing string param '$key'" }

fun Action.requireString(key: String): String = requireNotNull(getString(key)) { "Action $action: missing string param '$key'" }

/**
 * jsonPrimitive throws IllegalArgumentException for an object or array, and runCatching turns that
 * into null. contentOrNull gives null for JSON null.
 */
private fun JsonObject?.getString(key: String): String? =
    runCatching { this?.get(key)?.jsonPrimitive?.contentOrNull }.getOrNull()
