package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.DeserializationStrategy

/**
 * Flow that decodes the JSON strings of [source] into [T].
 *
 * @param T decoded type
 * @property source JSON strings to decode
 * @property mapSource flow the mapping was applied to
 * @property impl service whose format is used for decoding
 * @property deserializer deserializer for [T]
 */
class SpaceContextServiceImplMapFlow<T>(
  private val source: Flow<String>,
  private val mapSource: Flow<String>,
  private val impl: SpaceContextServiceImpl,
  private val deserializer: DeserializationStrategy<T>
): Flow<T> {
  /**
   * Cold flow: each collect starts a new collection of source, and each string is decoded as it
   * arrives.
   */
  override suspend fun collect(collector: FlowCollector<T>) {
    // mapSource is passed along, but decoding reads only the strings of source.
    source.collect(
      SpaceContextServiceImplMapCollector(
        downstream = collector,
        mapSource = mapSource,
        impl = impl,
        deserializer = deserializer
      )
    )
  }
}
