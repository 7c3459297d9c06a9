/*
 * Sends authenticated JSON requests to a REST service and decodes each response body, read as a
 * string, into a typed value with kotlinx.serialization. The request helpers all start from
 * getRequestBuilder, which joins a path to the configured services URL and adds a JSON content
 * type and a bearer token; each helper then sets the method and runs the request through the
 * shared HttpClient. The Relaxed variants differ only in ignoring unknown JSON keys. getPairingUri
 * targets the auth domain instead and turns its pair_token reply into a login URL.
 */
package org.nortador.desktopapp.http.impl

import com.nfeld.jsonpathkt.JsonPath
import com.nfeld.jsonpathkt.extension.read
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.storage.TokenDataDao
import java.net.URLEncoder
import kotlin.text.Charsets

class NortadorRestServicesClient(
  val client: HttpClient,
  val config: StageConfig,
  private val tokenDataDao: TokenDataDao,
) {
  /**
   * The default Json configuration fails the decode if the body has any key that T does not
   * declare. The type must be reified so the serializer for T can be found at the call site.
   */
  suspend inline fun <reified T : Any> makeGetRequest(path: String): T {
    val builder = getRequestBuilder(path)

    builder.method = HttpMethod.Get
    val statement = HttpStatement(builder, client)
    val call = statement.execute().call

    val response = call.body<String>()
    return Json.decodeFromString<T>(response)
  }

  suspend inline fun <reified T : Any> makeGetRequestRelaxed(path: String): T {
    val builder = getRequestBuilder(path)
    // With ignoreUnknownKeys, extra fields in the body are skipped, but required fields of T that
    // are missing still fail the decode.
    val jsonRelaxed = Json { ignoreUnknownKeys = true }

    builder.method = HttpMethod.Get
    val statement = HttpStatement(builder, client)
    val call = statement.execute().call

    val response = call.body<String>()
    return jsonRelaxed.decodeFromString<T>(response)
  }

  suspend inline fun <reified T : Any> makePostRequest(path: String, data: String?): T {
    val builder = getRequestBuilder(path)
    // The body is sent as the caller's string unchanged, so callers pass JSON that they have
    // already serialized.
    builder.setBody(data)

    builder.method = HttpMethod.Post
    val statement = HttpStatement(builder, client)
    val call = statement.execute().call

    val response = call.body<String>()
    return Json.decodeFromString<T>(response)
  }

  suspend inline fun <reified T : Any> makePostRequestRelaxed(path: String, data: String?): T {
    val builder = getRequestBuilder(path)
    builder.setBody(data)
    val jsonRelaxed = Json { ignoreUnknownKeys = true }

    builder.method = HttpMethod.Post
    val statement = HttpStatement(builder, client)
    val call = statement.execute().call

    val response = call.body<String>()
    return jsonRelaxed.decodeFromString<T>(response)
  }

  suspend inline fun <reified T : Any> makePatchRequest(path: String, data: String?): T {
    val builder = getRequestBuilder(path)
    builder.setBody(data)

    builder.method = HttpMethod.Patch
    val statement = HttpStatement(builder, client)
    val call = statement.execute().call

    val response = call.body<String>()
    return Json.decodeFromString<T>(response)
  }

  suspend inline fun <reified T : Any> makePatchRequestRelaxed(path: String, data: String?): T {
    val builder = getRequestBuilder(path)
    builder.setBody(data)
    val jsonRelaxed = Json { ignoreUnknownKeys = true }

    builder.method = HttpMethod.Patch
    val statement = HttpStatement(builder, client)
    val call = statement.execute().call

    val response = call.body<String>()
    return jsonRelaxed.decodeFromString<T>(response)
  }

  suspend fun getPairingUri(redirectUri: String): String {
    val encodedRedirectUri = URLEncoder.encode(redirectUri, Charsets.UTF_8)
    val urlString = "https://${config.environmentConfig.authDomain}/pairing/init?redirect_uri=$encodedRedirectUri"
    val requestBuilder = getRequestBuilderFromUrl(urlString);
    requestBuilder.method = HttpMethod.Get
    val statement = HttpStatement(requestBuilder, client)
    val call = statement.execute().call

    val response = call.body<String>()

    // parse response using json library to get pair_token
    val jsonNode = JsonPath.parse(response)
    // The query $.pair_token reads a top-level field. A reply of {"pair_token":"abc"} gives a URL
    // ending in ott?code=abc.
    val pairingCode = jsonNode?.read<String>(PAIR_TOKEN_JSON_QUERY)
    return "https://${config.environmentConfig.authDomain}/login/web/ott?code=$pairingCode"
  }

  /**
   * This builder stays non-private because public inline functions, such as the request helpers
   * above, cannot call private members.
   */
  fun getRequestBuilder(path: String): HttpRequestBuilder {
    val urlString = "${config.environmentConfig.nortadorRestServicesUrl}/$path"
    return getRequestBuilderFromUrl(urlString)
  }

  private fun getRequestBuilderFromUrl(urlString: String): HttpRequestBuilder {
    val builder = HttpRequestBuilder()
    builder.url(urlString)
    // The token is read from tokenDataDao each time a builder is made, so a token stored later is
    // used by the next request.
    builder.headers {
      set("content-type", "application/json")
      set("authorization", "Bearer ${tokenDataDao.get().accessToken}")
    }
    return builder
  }

  companion object {
    const val PAIR_TOKEN_JSON_QUERY = "\$.pair_token"
  }
}
