/*
 * Checks how the client handles tokens against the stub backend. The stored access token goes out
 * with each call. A 401 triggers one refresh, whose new pair is saved before the call is retried.
 * A refused or expired refresh clears TokenStore and lets the 401 through. An unreachable refresh
 * fails with an IOException and leaves the tokens in place.
 */
package com.syrovex.mapper.data.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.syrovex.mapper.TestBackend
import com.syrovex.mapper.data.local.TokenStore
import com.syrovex.mapper.data.network.dto.LoginData
import com.syrovex.mapper.data.network.dto.LoginRequest
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class TokenAuthTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = TestBackend.stub
    private val api = ApiClient.getService(context)
    private val store = TokenStore.getInstance(context).apply { clear() }

    private fun login(): LoginData = runBlocking {
        api.login(LoginRequest("engineer@example.com", "engineer-pass")).data!!
    }

    /**
     * The access token's expiry is always saved as null here; only the refresh token's expiry can
     * be set.
     */
    private fun save(access: String, refresh: String, refreshExpiresAt: String? = null) =
        store.saveTokens(access, null, refresh, refreshExpiresAt, "Bearer")

    // The part's role is the engineer's only when the token went out
    private fun role() = runBlocking { api.getAllowedStatuses(101).role }

    @Test
    fun storedTokenGoesOutAndA401RefreshesOnceAndRetries() {
        // With no token, the stub treats the caller as a guest.
        assertEquals("guest", role())
        val tokens = login()
        save(tokens.accessToken!!, tokens.refreshToken!!)
        assertEquals("engineer", role())

        // An access token that the server doesn't know: refreshed, saved, retried
        save("stale", tokens.refreshToken!!)
        assertEquals("engineer", role())
        assertNotEquals("stale", store.accessToken)
        // The stub's refresh uses up the old refresh token and issues a new pair, so both stored
        // tokens change.
        assertNotEquals(tokens.refreshToken, store.refreshToken)

        // auth/me carries the token too: answered without a refresh
        val before = store.accessToken
        assertEquals(1, runBlocking { api.me() }.data!!.id)
        assertEquals(before, store.accessToken)
    }

    @Test
    fun refusedRefreshClearsTheStoreAndHandsThe401Back() {
        save("stale", "unknown")
        // The stub refuses the unknown refresh token with 401, and the call then fails with an
        // HttpException carrying 401.
        assertEquals(401, runCatching { role() }.exceptionOrNull().let { (it as HttpException).code() })
        assertNull(store.accessToken)
        assertNull(store.refreshToken)
    }

    @Test
    fun unreachableRefreshKeepsTheTokensAndFailsTheCall() {
        save("stale", "refresh")
        // Builds a 401 response to a request that carries the stale token and hands it straight to
        // the authenticator. The server is stopped first, so the refresh cannot connect.
        val request = Request.Builder().url(stub.baseUrl + "projects").header("Authorization", "Bearer stale").build()
        val unauthorized = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(401).message("").build()
        TestBackend.stop()
        try {
            val failure = runCatching { TokenAuthenticator(context).authenticate(null, unauthorized) }.exceptionOrNull()
            assertTrue(failure is IOException)
        } finally {
            // Restarting in finally keeps the shared server up for the other tests even when an
            // assertion fails.
            TestBackend.restart()
        }
        assertEquals(listOf("stale", "refresh"), listOf(store.accessToken, store.refreshToken))
    }

    @Test
    fun expiredRefreshTokenClearsTheStoreWithoutRefreshing() {
        val tokens = login()
        // This refresh token is real, but its saved expiry lies in the past.
        save("stale", tokens.refreshToken!!, refreshExpiresAt = "2020-01-01T00:00:00Z")
        assertTrue(runCatching { role() }.exceptionOrNull() is HttpException)
        assertNull(store.refreshToken)
        // Never sent: the server still takes it
        assertTrue(runBlocking { api.refresh(mapOf("refresh_token" to tokens.refreshToken!!)) }.success)
    }
}
