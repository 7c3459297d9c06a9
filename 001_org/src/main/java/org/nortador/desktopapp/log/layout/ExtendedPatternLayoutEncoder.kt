/*
 * Pattern encoder that maps the "process_id" conversion word to ProcessIdConverter before
 * starting.
 */
package org.nortador.desktopapp.log.layout

import ch.qos.logback.classic.PatternLayout
import ch.qos.logback.classic.encoder.PatternLayoutEncoder

class ExtendedPatternLayoutEncoder : PatternLayoutEncoder() {
    override fun start() {
        // This map is shared by all PatternLayouts, so the word becomes usable everywhere.
        PatternLayout.DEFAULT_CONVERTER_MAP.apply {
            put("process_id", ProcessIdConverter::class.java.name)
        }

        // Registration must precede start, which parses the pattern.
        super.start()
    }
}
