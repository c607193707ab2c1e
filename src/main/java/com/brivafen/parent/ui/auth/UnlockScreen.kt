/*
 * Shows a full-screen unlock form that checks a typed password against the parent lock hash from
 * the token store and calls onUnlocked on a match. The password, the error text and a working flag
 * live in remembered state. The submit lambda sets working before it launches a coroutine, and the
 * field and both buttons are disabled while working is true. On a wrong password the coroutine
 * clears working and the field and sets the error, which the field shows until the next keystroke.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivafen.common.di.ServiceLocator
import com.brivafen.common.ui.component.SnDog
import com.brivafen.common.ui.component.SnPrimaryButton
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.component.SnTextField
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.common.util.PasswordHasher
import kotlinx.coroutines.launch

/**
 * 密码解锁页：用 TokenStore 里保存的家长锁哈希校验输入的密码。
 * 「换个账号登录」按钮交给 onLogout 处理。
 */
@Composable
fun UnlockScreen(onUnlocked: () -> Unit, onLogout: () -> Unit) {
    val tokenStore = ServiceLocator.tokenStore
    val scope = rememberCoroutineScope()
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Guards against double submission: it is set before the coroutine starts and reset only on
    // failure, so after a successful unlock the controls stay disabled.
    val working = remember { mutableStateOf(false) }

    // 点解锁时提交；错一次就清空重输
    val trySubmit: () -> Unit = remember(scope, tokenStore, onUnlocked) {
        {
            // Repeats the button's enabled condition, so a call while the input is blank or a
            // check is running does nothing; for example "   " counts as blank and is ignored.
            if (!password.value.isBlank() && !working.value) {
                working.value = true
                error.value = null
                scope.launch {
                    // The hash is read fresh on every attempt, inside the coroutine, rather than
                    // cached at composition.
                    val hash = tokenStore.parentLockHash()
                    // password.value is read when verify runs, after the launch; it cannot change
                    // in between because the field is disabled while working.
                    if (PasswordHasher.verify(password.value, hash)) {
                        // working is left true on this path, so nothing can be submitted again
                        // while the caller moves on.
                        onUnlocked()
                    } else {
                        working.value = false
                        password.value = ""
                        // The field is cleared before the error is set, so the message appears
                        // under an empty field; onValueChange removes it on the next edit.
                        error.value = "密码不正确，请重试"
                    }
                }
            }
        }
    }

    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                listOf(SnColors.backgroundGradientStart, SnColors.backgroundGradientEnd)
            )
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space32),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            SnDog(size = 132.dp)

            Spacer(Modifier.height(SnDimen.space16))
            Text("家长守护", style = SnTypography.typography.headlineLarge, color = SnColors.prussianBlue)
            Spacer(Modifier.height(SnDimen.space8))
            Text(
                "请输入密码解锁",
                style = SnTypography.typography.bodyMedium,
                color = SnColors.textSecondary,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(SnDimen.space32))
            SnTextField(
                value = password.value,
                onValueChange = { password.value = it; error.value = null },
                label = "密码",
                placeholder = "登录时使用的密码",
                isError = error.value != null,
                errorMessage = error.value,
                keyboardType = KeyboardType.Password,
                enabled = !working.value,
                visualTransformation = PasswordVisualTransformation(),
            )

            Spacer(Modifier.height(SnDimen.space24))
            SnPrimaryButton(
                text = "解锁",
                onClick = trySubmit,
                enabled = password.value.isNotBlank() && !working.value,
                loading = working.value,
            )
            Spacer(Modifier.height(SnDimen.space8))
            SnTextButton(
                text = "换个账号登录",
                onClick = onLogout,
                enabled = !working.value,
                modifier = Modifier.fillMaxWidth(),
                color = SnColors.textSecondary,
            )
        }
    }
}
