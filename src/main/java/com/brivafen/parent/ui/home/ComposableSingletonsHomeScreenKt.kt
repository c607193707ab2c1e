package com.brivafen.parent.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

/**
 * Shared composable lambdas used by the home screen.
 */
internal object ComposableSingletonsHomeScreenKt {

    // Greeting header shown as the first list item
    val greetingHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = greetingText(),
            modifier = Modifier.padding(bottom = SnDimen.space4),
            color = SnColors.prussianBlue,
            style = SnTypography.typography.titleSmall,
        )
    }

    // Confirm button label
    val okButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "好的",
            color = SnColors.doghouseRed,
            style = SnTypography.typography.labelLarge,
        )
    }

    // Invite dialog title
    val inviteDialogTitle: @Composable () -> Unit = {
        Text(
            text = "邀请孩子绑定",
            color = SnColors.textPrimary,
            style = SnTypography.typography.titleLarge,
        )
    }
}
