/*
 * Exposes the parts of a Message's AgentOperation. The is-checks test the operation type without
 * throwing, so callers can run them before the casting accessors.
 */
package org.nortador.agent.model

// helper accessors for messages
val Message.agentOperation get() = data as AgentOperation
val Message.operation get() = agentOperation.operation
val Message.requestContext get() = agentOperation.requestContext
val Message.requestId get() = requestContext.requestId

fun Message.isIntent() = (data as? AgentOperation)?.operation is Intent
fun Message.isAction() = (data as? AgentOperation)?.operation is Action
fun Message.isKeyEvent() = (data as? AgentOperation)?.operation is KeyEvent

// type safe data extensions
val Message.intent get() = operation as Intent
val Message.action get() = operation as Action
val Message.keyEvent get() = operation as KeyEvent
