package org.nortador.desktopapp.metrics

import io.micrometer.core.instrument.Tag
import mu.KotlinLogging
import org.apache.commons.lang3.CharUtils

private const val NAMESPACE = "desktop-app"
private const val MINIMUM_ALLOWED_VALUE = 8.51592e-109
private const val MAXIMUM_ALLOWED_VALUE = 1.174271E108
internal val invalidTagValueLogger = KotlinLogging.logger {}

// Keeps only printable ASCII characters in the tag key and value
fun Tag.sanitize(): Tag {
    // Characters outside printable ASCII are dropped, not replaced, so a key made only of such
    // characters ends up empty.
    val sanitizedKey = this.key.filter { CharUtils.isAsciiPrintable(it) }
    val sanitizedValue = this.value.filter { CharUtils.isAsciiPrintable(it) }
    return Tag.of(sanitizedKey, sanitizedValue)
}
