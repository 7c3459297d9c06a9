package org.nortador.diagnostics

/**
 * null, empty and whitespace-only values all print as these three dashes.
 */
private const val DASHES = "---"

/**
 * Text for a value that is missing or blank in a diagnostics line.
 */
fun String?.dashesIfNoValue(): String = if (isNullOrBlank()) DASHES else this

fun Boolean.yesOrNo(): String = if (this) "yes" else "no"
