package org.nortador.desktopapp.service.impl

import kotlinx.serialization.Serializable

/**
 * Serializable wrapper around an optional list of ids; a missing value decodes to null.
 */
@Serializable
data class IdArraySearchResult (var value: List<Int>? = null)
