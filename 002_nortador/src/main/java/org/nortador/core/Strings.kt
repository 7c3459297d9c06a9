/*
 * Holds fixed sets of user-facing replies: several wordings for an intent that failed and one for
 * an intent that is not supported.
 */
package org.nortador.core

object Strings {
    val intentError = setOf(
        "Oops! Something went wrong.",
        "This doesn't seem to be working right now. Try something else while I figure out what's wrong.",
        "Doesn't look like this is working right now. Please try something else.",
        "Hm, looks like there's something strange going on. How about we try again later.",
        "I'm working on figuring out what's wrong. Come back to this later."
    )

    /**
     * A set with one member, so any pick from it returns that single sentence.
     */
    val intentUnsupported = setOf(
        "I don't know how to do that."
    )
}
