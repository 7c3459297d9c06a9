/*
 * Callback for reporting request ids; as a fun interface, a lambda can implement it.
 */
package org.nortador.desktopapp.coresdk.chat

public fun interface RequestIdRecorder {
    public fun record(requestId: String)
}
