package com.brivafen.common.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.window.Dialog
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import java.net.URI

// A plain Dialog rather than ModalBottomSheet, which misbehaves under Robolectric.
@Composable
fun SnPickerSheet(
    title: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    note: String? = null,
    confirmText: String = "确定",
    dismissText: String = "取消",
    confirmEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        SnCard {
            Text(title, style = SnTypography.typography.titleLarge, color = SnColors.textPrimary)
            if (note != null) {
                Spacer(Modifier.height(SnDimen.space4))
                Text(note, style = SnTypography.typography.bodySmall, color = SnColors.textSecondary)
            }
            Spacer(Modifier.height(SnDimen.space16))
            // fill = false lets a short sheet stay short; a long one scrolls between title and actions.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), content = content)
            Spacer(Modifier.height(SnDimen.space16))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SnDimen.space8, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SnTextButton(text = dismissText, onClick = onDismiss, color = SnColors.textSecondary)
                SnButton(
                    confirmText, onConfirm, Modifier, confirmEnabled, loading = false,
                    containerColor = SnColors.ink, contentColor = SnColors.paper, bordered = false,
                )
            }
        }
    }
}

@Composable
fun ServerConfigDialog(
    currentUrl: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var url by remember { mutableStateOf(currentUrl) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SnTextButton(
                text = "保存",
                onClick = {
                    val trimmed = url.trim()
                    error = serverUrlError(trimmed)
                    if (error == null) onSave(trimmed)
                },
            )
        },
        dismissButton = { SnTextButton(text = "取消", onClick = onDismiss, color = SnColors.textSecondary) },
        title = { Text("服务器地址", style = SnTypography.typography.titleLarge, color = SnColors.textPrimary) },
        text = {
            SnTextField(
                value = url,
                onValueChange = { url = it; error = null },
                placeholder = "http://127.0.0.1:8080/",
                isError = error != null,
                errorMessage = error,
                keyboardType = KeyboardType.Uri,
            )
        },
        shape = RoundedCornerShape(SnDimen.radiusCard),
        containerColor = SnColors.cardBackground,
    )
}

private fun serverUrlError(url: String): String? {
    if (url.isBlank()) return "请输入服务器地址"
    val uri = runCatching { URI(url) }.getOrNull()
    val ok = uri != null && uri.scheme?.lowercase() in setOf("http", "https") && uri.host != null
    return if (ok) null else "地址格式不对，例如 http://127.0.0.1:8080/"
}
