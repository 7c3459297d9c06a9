/*
 * Supplies wall-clock milliseconds, read fresh on each access, for checking error dismissal
 * deadlines.
 */
package org.nortador.sharedui.avatarmanager

public object AvatarTimeProvider {
    public val currentTimeInMs: Long
        get() = System.currentTimeMillis()
}
