/*
 * Fixed-message IllegalStateException for work attempted while the client is disconnected.
 */
package org.nortador.desktopapp.ptt

class ClientNotConnectedException: IllegalStateException("Client not connected")
