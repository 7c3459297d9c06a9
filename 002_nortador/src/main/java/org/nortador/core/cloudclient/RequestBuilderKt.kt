/*
 * Sets the size cap at 131072 bytes, the limit quoted by PayloadTooBigException.
 */
@file:JvmName("RequestBuilderKt")

package org.nortador.core.cloudclient

internal const val CLOUD_API_MAX_PAYLOAD_SIZE = 128 * 1024 // 128k
