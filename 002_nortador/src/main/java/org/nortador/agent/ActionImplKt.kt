@file:JvmName("ActionImplKt")

package org.nortador.agent

/**
 * Maps a model Action to ActionImpl, passing action and params unchanged.
 */
fun org.nortador.agent.model.Action.toAction () : Action =
    ActionImpl(action, params)
