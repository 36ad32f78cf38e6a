package com.syrovex.mapper.data.network

import android.content.Context
import com.syrovex.mapper.data.local.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Attaches the Authorization header to every request EXCEPT auth/login and
 * auth/refresh, which issue the tokens.
 *
 * Header: Authorization: <token_type> <access_token>
 */
class AuthInterceptor(private val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()
            .header("Accept", "application/json")

        val path = original.url.encodedPath
        // Only the token-issuing calls go out without Authorization; auth/me and auth/logout
        // need it.
        val isAuthCall = path.endsWith("/auth/login") || path.endsWith("/auth/refresh")

        if (!isAuthCall) {
            val ts = TokenStore.getInstance(context)
            val access = ts.accessToken
            val type = ts.tokenType

            // With no stored token the request still goes out, just unauthenticated.
            if (!access.isNullOrBlank()) {
                builder.header("Authorization", "$type $access")
            }
        }

        return chain.proceed(builder.build())
    }
}
