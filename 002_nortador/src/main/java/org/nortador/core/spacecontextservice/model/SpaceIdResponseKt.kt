/*
 * Returns the text after the first "space:" marker, or the whole string unchanged if the marker is
 * absent.
 */
@file:JvmName("SpaceIdResponseKt")

package org.nortador.core.spacecontextservice.model

fun String.parseSpaceId(): String = this.substringAfter("space:")
