/*
 * A sealed marker interface with no members, implemented by Connected and Connecting.
 */
package org.nortador.core

public sealed interface ConnectionState
