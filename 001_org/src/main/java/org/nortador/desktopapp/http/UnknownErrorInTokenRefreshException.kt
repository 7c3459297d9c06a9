package org.nortador.desktopapp.http

/**
 * The token request failed for a reason other than authentication.
 */
class UnknownErrorInTokenRefreshException(val statusCode: Int) :
    Exception("Token request failed, status code: $statusCode")
