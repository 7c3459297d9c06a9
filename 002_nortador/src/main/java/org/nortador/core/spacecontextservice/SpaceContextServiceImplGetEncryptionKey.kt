package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import org.nortador.core.spacecontextservice.model.GetEncryptionKeyResponse

// Messages that fail to decode are skipped.
fun SpaceContextServiceImpl.decodeEncryptionKey(
    source: Flow<String>
): Flow<GetEncryptionKeyResponse> {
    // Any decode exception becomes null and is filtered out, so only well-formed responses reach
    // collectors.
    return source.mapNotNull {
        runCatching {
            format.decodeFromString(GetEncryptionKeyResponse.serializer(), it)
        }.getOrNull()
    }
}
