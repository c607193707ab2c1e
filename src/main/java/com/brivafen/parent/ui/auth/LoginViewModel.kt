/*
 * Runs a parent-app sign-in and registration screen held as one Compose state object. Field edits
 * copy input into uiState and clear any error. submit snapshots that state, calls the auth
 * repository in viewModelScope, and then sets loading, error or loggedIn. A non-parent login has
 * its session cleared, while a parent login stores a hash of the password as the parent lock.
 */
package com.brivafen.parent.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.di.ServiceLocator
import com.brivafen.common.util.PasswordHasher
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    var uiState by mutableStateOf(LoginUiState())
        private set

    /**
     * Custom getters read ServiceLocator on every access instead of caching the instance.
     */
    private val authRepository get() = ServiceLocator.authRepository
    private val tokenStore get() = ServiceLocator.tokenStore

    fun onUsernameChange(value: String) {
        // The username is trimmed, but onPasswordChange keeps the password exactly as typed.
        uiState = uiState.copy(username = value.trim(), error = null)
    }

    fun onPasswordChange(value: String) {
        uiState = uiState.copy(password = value, error = null)
    }

    fun onDisplayNameChange(value: String) {
        uiState = uiState.copy(displayName = value.trim(), error = null)
    }

    fun toggleMode() {
        uiState = uiState.copy(
            isRegister = !uiState.isRegister,
            error = null,
            displayName = ""
        )
    }

    fun submit() {
        if (!uiState.canSubmit) return
        // The snapshot fixes the credentials that are sent, even if fields change during the
        // request; the result branches below copy the current uiState instead.
        val state = uiState
        viewModelScope.launch {
            uiState = state.copy(loading = true, error = null)
            val result = if (state.isRegister) {
                // A blank display name falls back to the username.
                authRepository.register(
                    username = state.username,
                    password = state.password,
                    role = "parent",
                    displayName = state.displayName.ifBlank { state.username }
                )
            } else {
                authRepository.login(state.username, state.password)
            }
            when (result) {
                is ApiResult.Success -> {
                    // Only parent accounts may sign in here; drop the session for any other role.
                    if (result.data.user.role != "parent") {
                        tokenStore.clearSession()
                        uiState = uiState.copy(
                            loading = false,
                            error = "这是孩子端账号，请改用孩子端 App「我的时间」登录"
                        )
                    } else {
                        // The hash is saved only after the role check passes, so other accounts
                        // never set the lock.
                        val pinHash = PasswordHasher.hash(state.password)
                        tokenStore.saveParentLockHash(pinHash)
                        uiState = uiState.copy(loading = false, error = null, loggedIn = true)
                    }
                }
                is ApiResult.Failure -> {
                    // The repository's failure message is shown as it is.
                    uiState = uiState.copy(loading = false, error = result.message)
                }
            }
        }
    }
}
