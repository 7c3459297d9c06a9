/*
 * Read-only view of a set of request ids, holding each id at most once.
 */
package org.nortador.desktopapp.coresdk.chat

public interface RequestIds {
    public val ids: Set<String>
}
