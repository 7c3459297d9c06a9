@file:JvmName("ForegroundAgentsKt")

package org.nortador.core.model

// Agent ID -> ForegroundState
typealias ForegroundAgentState = Map<String, Boolean>
