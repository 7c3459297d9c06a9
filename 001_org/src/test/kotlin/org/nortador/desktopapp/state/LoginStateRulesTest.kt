package org.nortador.desktopapp.state

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.sharedui.viewmodels.usecases.LoggedIn
import org.nortador.sharedui.viewmodels.usecases.LoggedOut

/**
 * The login state J5-J7 leave behind: the refresh token decides logged in or out (a refresh that
 * cleared only the access token keeps the user logged in); the licence comes from the access token
 * when there is one, from the cached flag otherwise.
 */
class LoginStateRulesTest {

    /**
     * The write methods throw, so deriving the login state must only read the stored data.
     */
    private class FixedDao(data: TokenData) : TokenDataDao {
        override val tokenData: StateFlow<TokenData> = MutableStateFlow(data)
        override fun updateTokens(accessToken: String, refreshToken: String?, idToken: String?, hasValidLicenseCached: Boolean) = error("not used")
        override fun clearAccessToken() = error("not used")
        override fun clear() = error("not used")
        override fun get() = tokenData.value
    }

    /**
     * The provider throws if used, so the state is worked out from the stored tokens alone.
     */
    private fun stateOf(data: TokenData) = ObserveLoginStateUseCaseImpl(
        FixedDao(data), lazy<RefreshTokenProvider> { error("not used") }, CoroutineScope(Dispatchers.Unconfined),
    ).loginState.value

    // An access token as the sign-in stand-in issues it: the user's group, no licence claim.
    private val unlicensedToken = listOf(
        """{"alg":"HS256"}""",
        """{"sub":"u1","origin_jti":"t1","cognito:groups":["https://vendor.example/identity/user/u1"]}""",
    ).joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) } + ".sig"

    @Test
    fun `the refresh token decides logged in, the access token's own check decides the licence`() {
        assertEquals(LoggedOut, stateOf(TokenData(unlicensedToken, null, "i1", false)))
        // A blank refresh token counts as none: logged out.
        assertEquals(LoggedOut, stateOf(TokenData(unlicensedToken, " ", "i1", false)))
        assertEquals(LoggedIn(hasValidLicense = false), stateOf(TokenData(unlicensedToken, "r1", "i1", false)))
        // With no access token, the licence comes from the cached flag, here false.
        assertEquals(LoggedIn(hasValidLicense = false), stateOf(TokenData(null, "r1", "i1", false)))
        // A token at hand is checked itself; the cached flag is not taken over it.
        assertEquals(LoggedIn(hasValidLicense = false), stateOf(TokenData(unlicensedToken, "r1", "i1", true)))
        // An access token that does not parse still outranks the cached flag: true is not used.
        assertEquals(LoggedIn(hasValidLicense = false), stateOf(TokenData("not-a-jwt", "r1", "i1", true)))
    }
}
