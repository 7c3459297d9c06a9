package org.nortador.desktopapp.service.rcu

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Name of a firmware file inside the firmware folder; serialized as the bare string.
 */
@Serializable
@JvmInline
value class FileName(val value: String)
