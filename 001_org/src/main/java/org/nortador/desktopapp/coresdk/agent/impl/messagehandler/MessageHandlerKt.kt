@file:JvmName("MessageHandlerKt")

package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

/**
 * Returns the first handler whose intents contain the name, or null if no handler claims it.
 */
fun Set<MessageHandler>.findIntentHandler(intent: String) =
    firstOrNull { intent in it.intents }
