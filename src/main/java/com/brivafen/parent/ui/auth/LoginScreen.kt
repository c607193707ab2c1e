/*
 * Renders the parent login and registration screen as a Compose UI driven by LoginViewModel. Each
 * field reads from the model's uiState, and every edit, submit and mode toggle is forwarded to a
 * model method. When uiState reports loggedIn, the onLoggedIn callback runs. A server label at the
 * bottom opens ServerConfigDialog. Saving there stores the URL in the shared ServiceLocator token
 * store, rebuilds the network layer and rereads the stored URL for display.
 */
package com.brivafen.parent.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.brivafen.common.di.ServiceLocator
import com.brivafen.common.ui.component.ServerConfigDialog
import com.brivafen.common.ui.component.SnDog
import com.brivafen.common.ui.component.SnPrimaryButton
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.component.SnTextField
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

import kotlinx.coroutines.launch

/**
 * When no model is passed, viewModel() supplies the instance scoped to the current
 * ViewModelStoreOwner, so form state outlives recomposition.
 */
@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    model: LoginViewModel = viewModel()
) {
    val ui = model.uiState
    val scope = rememberCoroutineScope()
    var showConfig by remember { mutableStateOf(false) }
    // Read from the token store only on first composition. After that it changes only through the
    // dialog's save path below, not when the store is changed elsewhere.
    var serverUrl by remember { mutableStateOf(ServiceLocator.tokenStore.currentBaseUrl()) }

    // Keyed on loggedIn, so the effect restarts only when that flag changes. A change from false
    // to true calls onLoggedIn once, and a change back to false does nothing.
    LaunchedEffect(ui.loggedIn) { if (ui.loggedIn) onLoggedIn() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(SnColors.backgroundGradientStart, SnColors.backgroundGradientEnd)
                )
            )
    ) {
        // Scrolling plus IME and navigation-bar padding keep every field and button reachable
        // while the soft keyboard is open on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space32),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            SnDog(size = 148.dp)
            Spacer(Modifier.height(SnDimen.space16))

            Text(
                "家长守护",
                style = SnTypography.typography.headlineLarge,
                color = SnColors.prussianBlue
            )
            Spacer(Modifier.height(SnDimen.space8))
            Text(
                if (ui.isRegister) "创建家长账号" else "登录以管理孩子的使用时间",
                style = SnTypography.typography.bodyMedium,
                color = SnColors.textSecondary,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(SnDimen.space32))

            SnTextField(
                value = ui.username,
                onValueChange = model::onUsernameChange,
                label = "用户名",
                placeholder = "请输入用户名",
                keyboardType = KeyboardType.Text
            )
            Spacer(Modifier.height(SnDimen.space16))

            // The display-name field exists only in register mode, so switching modes adds or
            // removes it from the form.
            if (ui.isRegister) {
                SnTextField(
                    value = ui.displayName,
                    onValueChange = model::onDisplayNameChange,
                    label = "显示名称",
                    placeholder = "例如：小明的家长"
                )
                Spacer(Modifier.height(SnDimen.space16))
            }

            // Any error in ui.error is shown on the password field, whichever input or request
            // caused it.
            SnTextField(
                value = ui.password,
                onValueChange = model::onPasswordChange,
                label = "密码",
                placeholder = "至少 6 位",
                isError = ui.error != null,
                errorMessage = ui.error,
                keyboardType = KeyboardType.Password,
                visualTransformation = PasswordVisualTransformation()
            )
            Spacer(Modifier.height(SnDimen.space24))

            // Whether the button is enabled comes entirely from ui.canSubmit, which the model
            // computes. The button here does no validation of its own.
            SnPrimaryButton(
                text = if (ui.isRegister) "注册并登录" else "登录",
                onClick = model::submit,
                enabled = ui.canSubmit,
                loading = ui.loading
            )
            Spacer(Modifier.height(SnDimen.space8))
            // toggleMode flips ui.isRegister, which drives the subtitle, the button labels and the
            // display-name field together.
            SnTextButton(
                text = if (ui.isRegister) "已有账号？去登录" else "还没有账号？立即注册",
                onClick = model::toggleMode,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(SnDimen.space16))
            SnTextButton(
                text = "服务器：$serverUrl",
                onClick = { showConfig = true },
                modifier = Modifier.fillMaxWidth(),
                color = SnColors.textDisabled
            )
        }
    }

    if (showConfig) {
        // onSave clears showConfig right after launching the coroutine. The dialog therefore
        // closes before the save and the network rebuild have finished.
        ServerConfigDialog(
            currentUrl = serverUrl,
            onSave = { url ->
                scope.launch {
                    // Saving runs before the rebuild, and the label is then refreshed from the
                    // store rather than from url, so it shows whatever value was actually stored.
                    ServiceLocator.tokenStore.saveBaseUrl(url)
                    ServiceLocator.rebuildNetwork()
                    serverUrl = ServiceLocator.tokenStore.currentBaseUrl()
                }
                showConfig = false
            },
            onDismiss = { showConfig = false }
        )
    }
}
