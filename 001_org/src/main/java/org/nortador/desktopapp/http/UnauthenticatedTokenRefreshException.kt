package org.nortador.desktopapp.http

/**
 * The identity provider refused the token request; the stored tokens can no longer be used.
 */
class UnauthenticatedTokenRefreshException(val statusCode: Int) :
    Exception("Token request not authenticated, status code: $statusCode")
