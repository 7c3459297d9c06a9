/*
 * Holds the path HelpAgent places between the teacher portal base url and the utterance and query
 * parameters.
 */
@file:JvmName("HelpAgentKt")

package org.nortador.desktopapp.coresdk.agent.impl

const val searchZendeskSubUrl = "/help"
