package org.nortador.agent.model

/**
 * A message address: ";"-separated "key:value" parts, e.g.
 * "client:abc;agent:volume;version:1.0.0" for an agent running on client abc, or
 * "web:abc;agent:Browser;version:1.0.0" for a web agent reached through client abc's web agent
 * router. An address without "client" or "web" names an agent in the cloud.
 */
class Locator(val value: String) {
    /**
     * Blank parts are skipped. A part with no ':' gets an empty value, and a repeated key keeps
     * its last value. E.g. "client:abc;agent:volume" gives {client=abc, agent=volume}.
     */
    private val parts: Map<String, String> = value
        .split(';')
        .filter { it.isNotBlank() }
        .associate { it.substringBefore(':').trim() to it.substringAfter(':', "").trim() }

    /**
     * The client the address leads to, for local and web agents; null for cloud agents.
     */
    val clientId: String? get() = parts[CLIENT] ?: parts[WEB]
    val agentName: String? get() = parts[AGENT]
    val agentVersion: String? get() = parts[VERSION]

    internal val isWeb: Boolean get() = WEB in parts
    internal val isClient: Boolean get() = CLIENT in parts

    /**
     * Equality is on the raw string, so the same parts in another order or spacing differ.
     */
    override fun equals(other: Any?) = other is Locator && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = value

    companion object {
        const val CLIENT = "client"
        const val WEB = "web"
        const val AGENT = "agent"
        const val VERSION = "version"
    }
}

/**
 * True for a web agent, which is handed to the web agent router.
 */
fun isWeb(locator: Locator): Boolean = locator.isWeb

/**
 * True when the address leads to an agent of the client [clientId] itself (not a web agent).
 */
fun isLocal(locator: Locator, clientId: String): Boolean = locator.isClient && locator.clientId == clientId
