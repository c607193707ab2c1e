package com.brivafen.common.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

@Composable
fun SnEmptyView(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) = SnStateColumn(modifier) {
    Text(title, style = SnTypography.typography.titleSmall, color = SnColors.textPrimary, textAlign = TextAlign.Center)
    if (description != null) {
        Spacer(Modifier.height(SnDimen.space8))
        Text(
            description,
            style = SnTypography.typography.bodySmall,
            color = SnColors.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
    if (actionLabel != null && onAction != null) {
        Spacer(Modifier.height(SnDimen.space16))
        SnSmallOutlineButton(text = actionLabel, onClick = onAction)
    }
}

@Composable
fun SnErrorView(
    message: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
) = SnStateColumn(modifier) {
    Text(
        message,
        style = SnTypography.typography.bodyMedium,
        color = SnColors.textPrimary,
        textAlign = TextAlign.Center,
    )
    if (onRetry != null) {
        Spacer(Modifier.height(SnDimen.space16))
        SnSmallOutlineButton(text = "重试", onClick = onRetry)
    }
}

@Composable
fun SnLoadingView(message: String, modifier: Modifier = Modifier) = SnStateColumn(modifier) {
    CircularProgressIndicator(
        modifier = Modifier.size(SnDimen.iconLarge),
        color = SnColors.ink,
        strokeWidth = 3.dp,
    )
    Spacer(Modifier.height(SnDimen.space12))
    Text(
        message,
        style = SnTypography.typography.bodySmall,
        color = SnColors.textSecondary,
        textAlign = TextAlign.Center,
    )
}

// Fills what the caller gives it (usually weight(1f) under a top bar) and centres the state.
@Composable
private fun SnStateColumn(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space32),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        content = content,
    )
}
