/*
 * Holds temporary AWS credentials: key pair, session token and expiry.
 */
package org.nortador.desktopapp.http

import java.time.Instant

data class AwsCredentials(
    val accessKeyId: String,
    val secretAccessKey: String,
    val sessionToken: String,
    val expiration: Instant
)
