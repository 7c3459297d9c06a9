/*
 * Collects recorded request ids in a mutable set, so a duplicate id is stored once.
 */
package org.nortador.desktopapp.coresdk.chat

public class QuestionRequestIds : RequestIds {
    override val ids: MutableSet<String> = mutableSetOf()

    internal fun record(requestId: String) {
        ids += requestId
    }
}
