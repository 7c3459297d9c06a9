/*
 * Keeps an observable map of analytics context values, readable as a StateFlow, whose value types
 * match those that EventBuilder.addAll copies. Every typed set overload funnels into one private
 * writer, and each call returns this instance so calls can be chained.
 */
package org.nortador.core.analytics

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.nortador.dataplatform.EventBuilder

class AnalyticsContextState {
    private val _state: MutableStateFlow<Map<String, Any>> = MutableStateFlow(emptyMap())
    val state: StateFlow<Map<String, Any>> = _state.asStateFlow()

    fun set(key: String, value: String): AnalyticsContextState {
        setAny(key, value)
        return this
    }

    fun set(key: String, value: Int): AnalyticsContextState {
        setAny(key, value)
        return this
    }

    fun set(key: String, value: Boolean): AnalyticsContextState {
        setAny(key, value)
        return this
    }

    fun set(key: String, value: Long): AnalyticsContextState {
        setAny(key, value)
        return this
    }

    fun set(key: String, value: List<EventBuilder>): AnalyticsContextState {
        setAny(key, value)
        return this
    }

    fun remove(key: String): AnalyticsContextState {
        // Removing a key that is absent yields an equal map, so collectors see no new emission.
        _state.value = _state.value.toMutableMap().apply { remove(key) }
        return this
    }

    private fun setAny(key: String, value: Any) {
        // Publishes a fresh copy instead of editing the current map; StateFlow drops equal values,
        // so setting a key to the value it already has emits nothing.
        _state.value = _state.value.toMutableMap().apply { put(key, value) }
    }
}
