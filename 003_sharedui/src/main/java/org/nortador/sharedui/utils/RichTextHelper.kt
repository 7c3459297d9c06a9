/*
 * Defines the rich text tags and parses a tagged string into styled text runs. Text between
 * consecutive tags becomes one item carrying the bold and underline state at that point. richText
 * builds the string that toRichTextItems reads.
 */
package org.nortador.sharedui.utils

const val RICH_TEXT_TAG = "<rich>"
const val RICH_TEXT_CLOSE_TAG = "</rich>"
const val BOLD_TAG = "<b>"
const val BOLD_CLOSE_TAG = "</b>"
const val UNDERLINE_TAG = "<u>"
const val UNDERLINE_CLOSE_TAG = "</u>"

private val RICH_TEXT_PATTERN = (RICH_TEXT_TAG + "[\\s\\S]*" + RICH_TEXT_CLOSE_TAG).toRegex()
private val TAG_PATTERN = "(<b>)|(</b>)|(<u>)|(</u>)".toRegex()

fun String.toRichTextItems(): List<RichTextItem> {
    // The whole string must start with the rich tag and end with its closing tag; anything else
    // becomes one plain item.
    return if (RICH_TEXT_PATTERN.matches(this)) {
        val string = drop(RICH_TEXT_TAG.length).dropLast(RICH_TEXT_CLOSE_TAG.length)
        // Counters rather than flags, so nested tags of one kind keep the style until the
        // outermost tag closes.
        var isBold = 0
        var isUnderlined = 0
        val itemList = arrayListOf<RichTextItem>()

        var pointer = 0
        var match = TAG_PATTERN.find(string)
        while (match != null) {
            val text = string.subSequence(pointer, match.range.first).toString()
            // Blank runs between tags are skipped; for example, "a<b>c</b>" yields "a" plain and
            // "c" bold.
            if (text.isNotBlank()) itemList.add(RichTextItem(text, isUnderlined != 0, isBold != 0))
            pointer = match.range.last + 1
            when (match.value) {
                BOLD_TAG -> isBold++
                UNDERLINE_TAG -> isUnderlined++
                BOLD_CLOSE_TAG -> isBold--
                UNDERLINE_CLOSE_TAG -> isUnderlined--
            }
            match = match.next()
        }
        // Always true, so the trailing run is added even when it is empty, as in the example
        // above.
        if (pointer <= string.length) {
            itemList.add(RichTextItem(string.substring(pointer), isUnderlined != 0, isBold != 0))
        }
        itemList
    } else {
        listOf(RichTextItem(this, false, false))
    }
}

inline fun richText(appender: RichText.() -> Unit): String {
    return RichText().apply(appender).result()
}
