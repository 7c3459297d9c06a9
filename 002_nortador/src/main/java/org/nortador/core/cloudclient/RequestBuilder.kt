/*
 * Exposes only the url and headers of OkHttp's Request.Builder; the session code builds the
 * request afterwards.
 */
package org.nortador.core.cloudclient

import okhttp3.Request

class RequestBuilder {
    internal val builder = Request.Builder()

    fun url(url: String) {
        builder.url(url)
    }

    fun addHeader(name: String, value: String) {
        builder.addHeader(name, value)
    }
}
