/*
 * Connection state that isConnected matches; its implementation wraps a session.
 */
package org.nortador.core.cloudclient

interface Connected : ConnectionState
