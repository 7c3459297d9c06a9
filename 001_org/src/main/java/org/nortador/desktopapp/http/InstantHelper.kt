/*
 * Decides from an expiry time how soon a token or log credential must be renewed. It compares the
 * seconds left until expiry with thresholds derived from the auth worker's schedule, which is
 * given in minutes.
 */
package org.nortador.desktopapp.http

import java.time.Duration
import java.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.nortador.desktopapp.config.StageConfig

class InstantHelper(config: StageConfig) {

  /**
   * This is twice the worker schedule in seconds; for example, a 5-minute schedule gives 600, so
   * an access token counts as needing refresh once 10 minutes or less remain.
   */
  private val intervalToRefreshAccessToken =
    config.applicationConfig.authWorkerSchedule.toDuration(DurationUnit.MINUTES).inWholeSeconds * 2

  /**
   * This is one schedule period in seconds; for example, a 5-minute schedule gives 300.
   */
  private val intervalToRefreshLogCredentials =
    config.applicationConfig.authWorkerSchedule.toDuration(DurationUnit.MINUTES).inWholeSeconds

  fun accessTokenNeedsRefresh(tokenExpiration: Long): Boolean = processTokenExpiration(tokenExpiration) {
    it <= intervalToRefreshAccessToken
  }

  fun accessTokenIsInvalid(tokenExpiration: Long): Boolean = processTokenExpiration(tokenExpiration) {
    it <= 0
  }

  fun logCredentialsNeedsRefresh(tokenExpiration: Instant): Boolean = processTokenExpiration(tokenExpiration) {
    it <= intervalToRefreshLogCredentials
  }

  fun tokenIsUsable(tokenExpiration: Long): Boolean = processTokenExpiration(tokenExpiration) {
    // If the token is valid for more than 1 minute
    it > 1.toDuration(DurationUnit.MINUTES).inWholeSeconds
  }

  private inline fun processTokenExpiration(tokenExpiration: Long, check: (Long) -> Boolean): Boolean {
    val instant = Instant.ofEpochSecond(tokenExpiration)
    return processTokenExpiration(instant, check)
  }

  private inline fun processTokenExpiration(tokenInstant: Instant, check: (Long) -> Boolean): Boolean {
    val now = Instant.now()
    // The interval is positive while the expiry is in the future and zero or negative once it has
    // passed; expirations passed as Long are epoch seconds.
    val intervalInSeconds = Duration.between(now, tokenInstant).seconds
    return check(intervalInSeconds)
  }
}
