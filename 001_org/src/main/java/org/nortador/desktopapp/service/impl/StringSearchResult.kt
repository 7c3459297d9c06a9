package org.nortador.desktopapp.service.impl

import kotlinx.serialization.Serializable

/**
 * Serializable wrapper around a single optional string value.
 */
@Serializable
data class StringSearchResult (var value: String?)
