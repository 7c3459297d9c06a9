/*
 * Defines action names and builders that pair a name with a JSON params object in an Action, plus
 * extensions that split an Action back into name and params for dispatching or for
 * recommendations. Login, logout and mode change all share one params shape, keyed "mode".
 */
package org.nortador.desktopapp.coresdk.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.RecommendationsBuilder
import org.nortador.agent.model.Action
import org.nortador.desktopapp.storage.ProductType

const val CLOSE_TABS_BY_ID = "CLOSE_TABS_BY_ID"
const val ACTIVATE_TAB_BY_ID = "ACTIVATE_TAB_BY_ID"
const val OPEN_URL = "OPEN_URL"
const val URL_PARAM = "url"
const val SCROLL_TAB = "SCROLL_TAB"
const val LOGIN = "login"
const val LOGOUT = "logout"
const val MODE_CHANGE = "modeChange"
const val TRANSCRIBE = "transcribe"
const val OPEN_CHAT = "OPEN_CHAT"
const val CLOSE_CHAT = "CLOSE_CHAT"

fun buildAction(action: String, params: JsonObject): Action =
    Action(action, params)


fun buildCloseTabsByIdAction(tabIds: List<Int>): Action =
    buildAction(CLOSE_TABS_BY_ID, buildJsonObject {
        // Each id becomes a JSON number, so listOf(3, 5) gives {"tabIds":[3,5]}, and an empty list
        // gives an empty array.
        put("tabIds", buildJsonArray { tabIds.forEach { add(it) } })
    })

fun buildActivateTabByIdAction(tabId: Int): Action =
    buildAction(ACTIVATE_TAB_BY_ID, buildJsonObject {
        put("tabId", tabId)
    })

fun buildOpenUrlAction(url: String, reuse: Boolean? = false) : Action =
    buildAction(OPEN_URL, buildOpenUrlParams(url, reuse))

/**
 * Both keys are always written; a null reuse is stored as JSON null rather than left out.
 */
fun buildOpenUrlParams(url: String, reuse: Boolean? = false) : JsonObject =
    buildJsonObject {
        put("url", url)
        put("reuse", reuse)
    }

fun buildTranscribeAction(transcription: String): Action =
    buildAction(TRANSCRIBE, buildJsonObject {
        put("transcription", transcription)
    })

/**
 * Passes the name and params as two separate arguments to the agent's own dispatch overload.
 */
suspend fun ActionDispatcher.Agent.dispatchAction(action: Action) {
    dispatchAction(action.action, action.params)
}

/**
 * Adds the action under the given title by splitting it into its name and params.
 */
fun RecommendationsBuilder.addAction(title: String, action: Action) {
    addAction(title, action.action, action.params)
}

fun buildScrollTabAction(tabId: Int, scrollDirection: String): Action =
    buildAction(
        SCROLL_TAB,
        buildJsonObject {
            put("id", tabId)
            put("direction", scrollDirection)
        }
    )

fun buildLoginAction(productType: ProductType): Action =
    buildAction(LOGIN, productTypeJsonObject(productType))

fun buildLogoutAction(productType: ProductType): Action =
    buildAction(LOGOUT, productTypeJsonObject(productType))

fun buildProductTypeChangeAction(productType: ProductType): Action =
    buildAction(MODE_CHANGE, productTypeJsonObject(productType))

private fun productTypeJsonObject(productType: ProductType): JsonObject =
    buildJsonObject {
        put(productType)
    }

/**
 * Encodes with ProductType's own serializer, so the value under "mode" follows its serial form;
 * the result is whatever element that key held before.
 */
private fun JsonObjectBuilder.put(productType: ProductType): JsonElement? =
    put("mode", Json.encodeToJsonElement(ProductType.serializer(), productType))

fun buildOpenChatAction(url: String): Action =
    buildAction(
        OPEN_CHAT,
        buildJsonObject {
            put("url", url)
        }
    )

/**
 * Carries an empty params object, not a missing one.
 */
fun buildCloseChatAction(): Action = buildAction(CLOSE_CHAT, buildJsonObject {  })
