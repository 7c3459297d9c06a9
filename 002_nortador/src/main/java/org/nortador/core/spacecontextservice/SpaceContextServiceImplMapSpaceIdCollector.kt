package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.SpaceIdResponse
import org.nortador.core.spacecontextservice.model.TenantSpaceIdResponse
import org.nortador.core.spacecontextservice.model.parseSpaceId

/**
 * Collector that extracts the space id from a JSON response.
 * Tries [TenantSpaceIdResponse] first, then [SpaceIdResponse]; values matching neither are skipped.
 */
class SpaceContextServiceImplMapSpaceIdCollector<T>(
  private val downstream: FlowCollector<String>,
  private val impl: SpaceContextServiceImpl
): FlowCollector<String> {
  override suspend fun emit(value: String) {
    // The nested form is tried first; any failure, including in parseSpaceId, falls back to the
    // flat form.
    val result = runCatching {
        impl.format.decodeFromString(TenantSpaceIdResponse.serializer(), value).tenant.spaceId.parseSpaceId()
    }.getOrElse {
      // If both forms fail, result is null and the value is dropped without error.
      runCatching {
        impl.format.decodeFromString(SpaceIdResponse.serializer(), value).id.parseSpaceId()
      }.getOrNull()
    }
    // A null from parseSpaceId is skipped as well, so downstream only sees parsed ids.
    if(result != null)
      downstream.emit(result)
  }
}
