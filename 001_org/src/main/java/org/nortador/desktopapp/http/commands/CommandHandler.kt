package org.nortador.desktopapp.http.commands

import kotlinx.serialization.json.JsonObject

interface CommandHandler {
    suspend fun handle(params: JsonObject)

    // Default command name: the class's simple name with a lowercase first letter.
    fun name(): String {
        // simpleName is null for anonymous classes, so !! throws; those handlers must override
        // name().
        val name = this::class.simpleName!!
        return name.replaceFirstChar { it.lowercase() }
    }
}
