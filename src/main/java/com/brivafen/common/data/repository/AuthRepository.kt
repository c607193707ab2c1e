/*
 * Wraps the two credential calls in the shared call helper and, on success, writes the returned
 * token and user to TokenStore. Later requests and the socket read the token from there.
 */
package com.brivafen.common.data.repository

import com.brivafen.common.data.prefs.TokenStore
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.FamilyApi
import com.brivafen.common.data.remote.dto.AuthResponse
import com.brivafen.common.data.remote.dto.LoginRequest
import com.brivafen.common.data.remote.dto.RegisterRequest

/** Sign-in and registration; a successful answer becomes the stored session. */
class AuthRepository(private val api: FamilyApi, private val tokenStore: TokenStore) {

    suspend fun login(username: String, password: String): ApiResult<AuthResponse> =
        call { api.login(LoginRequest(username, password)) }.also(::store)

    suspend fun register(
        username: String,
        password: String,
        role: String,
        displayName: String,
    ): ApiResult<AuthResponse> =
        call { api.register(RegisterRequest(username, password, role, displayName)) }.also(::store)

    /** The token simply stops being used; the server keeps no session to end. */
    suspend fun logout() {
        // Only stored data is cleared; an open socket is left as it is by this call.
        tokenStore.clearSession()
    }

    private fun store(result: ApiResult<AuthResponse>) {
        // A Failure leaves any earlier session untouched.
        if (result is ApiResult.Success) tokenStore.saveSession(result.data.token, result.data.user)
    }
}
