/*
 * Builds tagged rich text with a builder DSL. The opening rich tag is written on construction, b
 * and u wrap text or nested content in their tags, t appends plain text, and result closes the
 * rich tag.
 */
package org.nortador.sharedui.utils

class RichText {
    private val stringBuilder = StringBuilder()

    init {
        stringBuilder.append(RICH_TEXT_TAG)
    }

    /**
     * These are extensions declared as members, so they can be called only where a RichText
     * receiver is in scope, such as inside richText.
     */
    fun RichText.b(appender: (RichText) -> Unit) {
        stringBuilder.append(BOLD_TAG)
        appender(this)
        stringBuilder.append(BOLD_CLOSE_TAG)
    }

    fun RichText.b(text: String) {
        stringBuilder.append(BOLD_TAG).append(text).append(BOLD_CLOSE_TAG)
    }

    fun RichText.u(appender: (RichText) -> Unit) {
        stringBuilder.append(UNDERLINE_TAG)
        appender(this)
        stringBuilder.append(UNDERLINE_CLOSE_TAG)
    }

    fun RichText.u(text: String) {
        stringBuilder.append(UNDERLINE_TAG).append(text).append(UNDERLINE_CLOSE_TAG)
    }

    fun RichText.t(text: String) {
        stringBuilder.append(text)
    }

    /**
     * Each call appends another closing tag, so call this once per instance.
     */
    fun result(): String {
        stringBuilder.append(RICH_TEXT_CLOSE_TAG)
        return stringBuilder.toString()
    }
}
