package org.nortador.desktopapp.service.rcu

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Address a firmware file is downloaded from; serialized as the bare string.
 */
@Serializable
@JvmInline
value class FirmwareUrl(val value: String)
