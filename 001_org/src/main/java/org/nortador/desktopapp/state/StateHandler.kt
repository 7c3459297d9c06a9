/*
 * Drives login, token refresh and logout: an auth code or refreshed TokenData is stored through
 * the DAO, then exchanged for AWS credentials, and the current InternalStateHandler is told last.
 * The AWS credentials are written to JVM system properties, and LogbackService is told whether the
 * fetch succeeded. A proxy detected for AWS endpoints is applied at construction and again before
 * each credential fetch. switch() lets the handler registered in Koin change at runtime.
 */
package org.nortador.desktopapp.state

import java.time.Instant

import mu.KotlinLogging

import org.koin.java.KoinJavaComponent
import org.nortador.desktopapp.coresdk.state.hasValidLicense
import org.nortador.desktopapp.http.CognitoHelper
import org.nortador.desktopapp.http.GetProxyConfiguration
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.TokenData
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.storage.TokenDataDao

import software.amazon.awssdk.core.SdkSystemSetting

class StateHandler(
    private val auth: OAuth2Helper,
    private val tokenDao: TokenDataDao,
    private val logbackService: LogbackService,
    private val cognitoHelper: CognitoHelper,
    private val getProxyConfiguration: GetProxyConfiguration,
) {
    private val logger = KotlinLogging.logger {}

    /**
     * Taken from Koin's root scope rather than the constructor, so switch() can resolve it again
     * later.
     */
    private var internalStateHandler: InternalStateHandler = KoinJavaComponent.getKoin().scopeRegistry.rootScope.get()

    /**
     * Stays Instant.MAX until the first successful credential fetch; a failed fetch keeps the
     * previous value.
     */
    private var _awsLogsCredentialsExpiration: Instant = Instant.MAX
    val awsLogsCredentialsExpiration: Instant get() = _awsLogsCredentialsExpiration

    init {
        autoConfigureProxy()
    }

    suspend fun onAuthCodeReceived(code: String) {
        val data = auth.retrieveDataFromCode(code)
        onTokenRefreshed(data)
        logger.info { "User logged in" }
    }

    /**
     * Tokens are stored before credentials are fetched, and the internal handler is told of the
     * login only after both steps.
     */
    suspend fun onTokenRefreshed(data: TokenData) {
        markAsLoggedInAndStore(data)
        setAWSLogsCredentials(data.idToken)
        internalStateHandler.onLoggedIn(data)
    }

    suspend fun onLoggedOut() {
        tokenDao.clear()
        internalStateHandler.onLoggedOut()
        logger.info { "User logged out" }
    }

    /* Stores the tokens together with whether the access token carries a valid license. */
    private fun markAsLoggedInAndStore(data: TokenData) {
        tokenDao.updateTokens(
            accessToken = data.accessToken,
            refreshToken = data.refreshToken,
            idToken = data.idToken,
            hasValidLicenseCached = data.accessToken.hasValidLicense
        )
    }

    /**
     * Proxy detection runs again before each fetch, so the STS call uses the proxy found at that
     * moment.
     */
    fun setAWSLogsCredentials(idToken: String) {
        autoConfigureProxy()

        // Catching Throwable means any failure, errors included, is logged and reported to
        // LogbackService instead of reaching the login flow; the tokens are already stored by
        // then.
        try {
            val credentials = cognitoHelper.getSTSCredentials(idToken)
            System.setProperty("aws.accessKeyId", credentials.accessKeyId)
            System.setProperty("aws.secretKey", credentials.secretAccessKey)
            // The secret key is set both under its literal name and under the SDK's named
            // property.
            System.setProperty(SdkSystemSetting.AWS_SECRET_ACCESS_KEY.property(), credentials.secretAccessKey)
            System.setProperty("aws.sessionToken", credentials.sessionToken)

            // Store credentials expiration
            _awsLogsCredentialsExpiration = credentials.expiration

            logbackService.onAWSCredentials()
        } catch (e: Throwable) {
            logger.error(e) {
                "Failure setting AWS credentials: ${e.message}"
            }
            logbackService.onAWSCredentialsRetrievalFailed()
        }
    }

    private fun autoConfigureProxy() {
        // A null result leaves any existing proxy properties unchanged; otherwise the same host
        // and port are set for both http and https.
        getProxyConfiguration.detectProxyForUrl("https://*.amazonaws.com")?.let { proxyConfig ->
            logger.debug { "Configuring AWS proxy with host: ${proxyConfig.host} port: ${proxyConfig.port}" }

            System.setProperty("http.proxyHost", proxyConfig.host)
            System.setProperty("http.proxyPort", proxyConfig.port.toString())
            System.setProperty("https.proxyHost", proxyConfig.host)
            System.setProperty("https.proxyPort", proxyConfig.port.toString())
        }
    }

    /**
     * beforeSwitch runs on the old handler and afterSwitch on the newly resolved one.
     */
    suspend fun switch() {
        internalStateHandler.beforeSwitch()

        // Resolve the handler again so the one currently registered in Koin is used
        internalStateHandler = KoinJavaComponent.getKoin().scopeRegistry.rootScope.get()

        internalStateHandler.afterSwitch()
    }
}
