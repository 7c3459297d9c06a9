/*
 * Obtains temporary AWS credentials from a Cognito identity pool, either for a user-pool ID token
 * or without a login. Both public methods feed one private routine. It first resolves an identity
 * ID with GetId, then exchanges that ID through GetCredentialsForIdentity, and each caller adds
 * request fields through builder lambdas. The Cognito client is built with anonymous credentials
 * on first use and cached for later calls.
 */
package org.nortador.desktopapp.http

import org.nortador.desktopapp.config.StageConfig
import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.cognitoidentity.CognitoIdentityClient
import software.amazon.awssdk.services.cognitoidentity.model.GetCredentialsForIdentityRequest
import software.amazon.awssdk.services.cognitoidentity.model.GetIdRequest

class CognitoHelper(val config: StageConfig) {
    companion object {
        const val AWS_ROOT_URL = "amazonaws.com"
    }

    private val region = Region.of(config.environmentConfig.region)
    /**
     * Cached client, null until the first credentials request creates and stores it.
     */
    private var cognitoIdentityClient: CognitoIdentityClient? = null

    fun getSTSCredentials(idToken: String): AwsCredentials {
        // The key is the user-pool provider name built from the region id and pool id, for example
        // "cognito-idp.us-east-1.amazonaws.com/<poolId>". The same logins map goes to both
        // requests, so GetId and GetCredentialsForIdentity see the same token.
        val logins = mapOf("cognito-idp.$region.${AWS_ROOT_URL}/${config.environmentConfig.authUserPoolId}" to idToken)
        return getSTSCredentials({ getId -> getId.logins(logins) },
                                 { getCredentials -> getCredentials.logins(logins) })
    }

    /**
     * Gets STSCredentials from Cognito using unlogged access
     */
    fun getSTSCredentialsNotLoggedAccess(): AwsCredentials {
        // The empty lambdas add no logins, so both requests carry only the pool id and the
        // identity id.
        return getSTSCredentials({ _: GetIdRequest.Builder -> },
                                 { _: GetCredentialsForIdentityRequest.Builder -> })
    }

    private fun getSTSCredentials(
        idRequestSpecific: (GetIdRequest.Builder) -> Unit,
        credentialRequestSpecific: (GetCredentialsForIdentityRequest.Builder) -> Unit
    ): AwsCredentials {
        val getIdRequestBuilder =
            GetIdRequest.builder().identityPoolId(config.environmentConfig.credentialsIdentityPoolId)
        idRequestSpecific(getIdRequestBuilder)
        // The first call builds and caches the client; later calls reuse the stored instance.
        val cognitoClient = cognitoIdentityClient ?: createCognitoClient()
        val idResponse = cognitoClient.getId(getIdRequestBuilder.build())
        val getCredentialsForIdentityRequestBuilder =
            GetCredentialsForIdentityRequest.builder().identityId(idResponse.identityId())
        credentialRequestSpecific(getCredentialsForIdentityRequestBuilder)
        val credentialsResponse =
            cognitoClient.getCredentialsForIdentity(getCredentialsForIdentityRequestBuilder.build())
        // All four fields come from the one credentials object in the response and are copied into
        // the app's own data class.
        val accessKeyId = credentialsResponse.credentials().accessKeyId()
        val secretAccessKey = credentialsResponse.credentials().secretKey()
        val sessionToken = credentialsResponse.credentials().sessionToken()
        val expiration = credentialsResponse.credentials().expiration()
        return AwsCredentials(accessKeyId, secretAccessKey, sessionToken, expiration)
    }

    private fun createCognitoClient(): CognitoIdentityClient {
        val client = CognitoIdentityClient.builder().region(region).credentialsProvider(AnonymousCredentialsProvider.create()).build()
        cognitoIdentityClient = client
        return client
    }
}
