/*
 * Declares SoloAvatarState as an empty extension of BaseAvatarState that adds no members.
 */
package org.nortador.sharedui.avatarmanager.state

public interface SoloAvatarState: BaseAvatarState {

}
