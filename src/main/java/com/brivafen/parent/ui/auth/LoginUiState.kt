/*
 * Immutable login and register form state, from which canSubmit derives whether submitting is
 * allowed.
 */
package com.brivafen.parent.ui.auth

data class LoginUiState(
    val username: String = "",
    val password: String = "",
    val displayName: String = "",
    val isRegister: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val loggedIn: Boolean = false,
) {
    /**
     * For example, a 5-character password blocks submitting, as does a blank username or an
     * ongoing load.
     */
    val canSubmit: Boolean get() = username.isNotBlank() && password.length >= 6 && !loading
}
