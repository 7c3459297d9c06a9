package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.DeserializationStrategy

/**
 * Collector that decodes each JSON string and passes it on to [downstream].
 * Strings that fail to decode are skipped.
 *
 * @param T decoded type
 * @property downstream collector receiving the decoded values
 * @property mapSource flow the mapping was applied to
 * @property impl service whose format is used for decoding
 * @property deserializer deserializer for [T]
 */
class SpaceContextServiceImplMapCollector<T>(
  private val downstream: FlowCollector<T>,
  private val mapSource: Flow<String>,
  private val impl: SpaceContextServiceImpl,
  private val deserializer: DeserializationStrategy<T>
): FlowCollector<String> {
  override suspend fun emit(value: String) {
    // runCatching also catches exceptions thrown by decodeFromString, so malformed JSON drops that
    // value instead of ending the flow.
    runCatching {
      impl.format.decodeFromString(deserializer, value)
    }.getOrNull()?.let {
      // Only values that decoded to non-null reach downstream; a null result is skipped like a
      // failure.
      downstream.emit(it)
    }
  }

}
