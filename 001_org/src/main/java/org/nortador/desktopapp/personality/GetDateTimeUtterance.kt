/*
 * Wraps a zone-to-phrase function in its own inline type, passing each call through unchanged.
 */
package org.nortador.desktopapp.personality

import java.util.TimeZone

@JvmInline
value class GetDateTimeUtterance(private val function: (TimeZone?) -> String) : (TimeZone?) -> String {
    override fun invoke(timeZone: TimeZone?): String = function(timeZone)
}
