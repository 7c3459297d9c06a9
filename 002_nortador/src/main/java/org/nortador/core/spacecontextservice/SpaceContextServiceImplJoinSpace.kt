package org.nortador.core.spacecontextservice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import org.nortador.core.spacecontextservice.model.SpaceJoinCommand

/**
 * Sends a [SpaceJoinCommand] and waits for the first response on [responses].
 * The response is subscribed to before the command is sent.
 *
 * @param responses flow the response arrives on
 * @param impl service used to encode and send the command
 * @param params command to send
 */
suspend fun CoroutineScope.joinSpaceAndAwaitResponse(
  responses: Flow<String>,
  impl: SpaceContextServiceImpl,
  params: SpaceJoinCommand
): String {
  // The subscription must exist before the send, otherwise an immediate reply could be emitted
  // before anyone collects it.
  val response = firstAsync(responses)
  val payloadJson = impl.format.encodeToString(SpaceJoinCommand.serializer(), params)
  impl.send(payloadJson)
  // Suspends until the first string arrives on the flow.
  return response.await()
}
