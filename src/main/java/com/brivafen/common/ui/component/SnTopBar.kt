package com.brivafen.common.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

@Composable
fun SnTopBar(
    title: String,
    onNavigateBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(SnColors.ink)
            .statusBarsPadding()
            .height(56.dp)
            .padding(horizontal = SnDimen.space4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onNavigateBack != null) {
            IconButton(onClick = onNavigateBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = SnColors.textOnDark)
            }
        } else {
            Spacer(Modifier.width(SnDimen.space12))
        }
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = SnTypography.typography.titleLarge,
            color = SnColors.textOnDark,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

@Composable
fun SnTopBarAction(
    icon: ImageVector,
    onClick: () -> Unit,
    contentDescription: String? = null,
    text: String? = null,
) {
    if (text == null) {
        IconButton(onClick = onClick) {
            Icon(icon, contentDescription = contentDescription, tint = SnColors.textOnDark)
        }
    } else {
        Row(
            modifier = Modifier
                .heightIn(min = SnDimen.minTouchTarget)
                .clip(RoundedCornerShape(SnDimen.radiusBadge))
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = SnDimen.space12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(SnDimen.iconSmall),
                tint = SnColors.textOnDark,
            )
            Spacer(Modifier.width(SnDimen.space4))
            Text(text, style = SnTypography.typography.labelLarge, color = SnColors.textOnDark)
        }
    }
}
