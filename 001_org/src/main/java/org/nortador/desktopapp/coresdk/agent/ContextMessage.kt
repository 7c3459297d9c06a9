/*
 * Declares the name, version and focus flag every context message exposes.
 */
package org.nortador.desktopapp.coresdk.agent

interface ContextMessage {
    val name: String
    val version: String
    val focus: Boolean
}
