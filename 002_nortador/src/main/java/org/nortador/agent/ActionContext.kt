package org.nortador.agent

/**
 * What an action handler gets: agents to dispatch to, and the request id.
 */
interface ActionContext : ActionDispatcher, GetRequestId
