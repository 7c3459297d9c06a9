package org.nortador.sharedui.avatarmanager.statedata

/**
 * Enum defining the types of icons to be rendered
 */
public enum class IconType { WARNING, FAILURE, SUCCESS }
