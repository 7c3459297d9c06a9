package org.nortador.core.spacecontextservice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import org.nortador.core.spacecontextservice.model.GetEncryptionKeyCommand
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

/**
 * Sends a [GetEncryptionKeyCommand] and waits for the first response on [responses].
 * The response is subscribed to before the command is sent.
 *
 * @param responses flow the response arrives on
 * @param impl service used to encode and send the command
 * @param params command to send
 */
suspend fun CoroutineScope.getEncryptionKeyAndAwaitResponse(
  responses: Flow<GetEncryptionKeyResponse>,
  impl: SpaceContextServiceImpl,
  params: GetEncryptionKeyCommand
): GetEncryptionKeyResponse {
  // Subscribe before sending so a reply arriving right after the send cannot be missed; firstAsync
  // is started in this scope.
  val response = firstAsync(responses)
  val payloadJson = impl.format.encodeToString(GetEncryptionKeyCommand.serializer(), params)
  // Sending only after the subscription exists keeps the fast-reply case covered.
  impl.send(payloadJson)
  return response.await()
}
