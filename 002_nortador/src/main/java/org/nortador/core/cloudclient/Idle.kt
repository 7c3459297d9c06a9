/*
 * Connection state that isIdle matches, with no extra data.
 */
package org.nortador.core.cloudclient

interface Idle: ConnectionState
