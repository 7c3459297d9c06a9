/*
 * Fixed-message runtime exception; inside this package, the name refers to this class rather than
 * java.lang.InterruptedException.
 */
package org.nortador.desktopapp.ptt

class InterruptedException : RuntimeException("New session created while one waiting for transcript")
