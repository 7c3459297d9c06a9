package org.nortador.sharedui.avatarmanager.statedata

/**
 * Contract to be implemented by avatar state data used by a particular client
 */
public interface AvatarStateData {

    /**
     * Base part of the client data
     */
    public val baseAvatarStateData: BaseAvatarStateData

    /**
     * Returns a copy of the client data holding the given base data
     */
    public fun copyFor(baseAvatarStateData: BaseAvatarStateData): AvatarStateData
}
