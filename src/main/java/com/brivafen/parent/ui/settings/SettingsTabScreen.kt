/*
 * Builds the settings tab, which lists the bound children so the user can open one and change its
 * settings, and offers logout. SettingsTabScreen reads the view model's uiState once and picks
 * between an empty view and a list. The list has a header, one card per child and a logout button.
 * Tapping a card passes the child's uid to onChildClick. Both logout controls call the same view
 * model method.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivafen.common.data.remote.dto.ChildCardDto
import com.brivafen.common.ui.component.SnEmptyView
import com.brivafen.common.ui.component.SnOutlineButton
import com.brivafen.common.ui.component.SnTopBar
import com.brivafen.common.ui.component.SnTopBarAction
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.common.util.minutesToText
import com.brivafen.parent.ui.main.ChildrenViewModel

@Composable
fun SettingsTabScreen(
    childrenViewModel: ChildrenViewModel,
    onChildClick: (childId: String) -> Unit,
) {
    // The empty check, item count and item keys below all use this one value.
    val uiState = childrenViewModel.uiState

    Column(modifier = Modifier.fillMaxSize()) {
        SnTopBar(
            title = "设置",
            actions = {
                SnTopBarAction(
                    text = "退出登录",
                    icon = Icons.AutoMirrored.Filled.Logout,
                    onClick = { childrenViewModel.logout() },
                )
            },
        )

        // With no children, only the empty view shows, so the top bar action is then the only way
        // to log out.
        if (uiState.children.isEmpty()) {
            SnEmptyView(
                title = "还没有绑定孩子",
                description = "先在首页生成邀请码完成绑定",
                modifier = Modifier.weight(1f),
            )
        } else {
            // weight(1f) gives the list the height left under the top bar, in both branches alike.
            LazyColumn(
                contentPadding = PaddingValues(
                    horizontal = SnDimen.pageHorizontal,
                    vertical = SnDimen.space16,
                ),
                verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
                modifier = Modifier.weight(1f),
            ) {
                item { SettingsTabHeader() }

                val cards = ChildCardItem(uiState.children) { onChildClick(it.uid) }
                // Keys are child uids, so they must be unique, because Compose rejects duplicate
                // keys in a lazy list. Each slot calls cards with its item scope and index.
                items(uiState.children.size, key = { uiState.children[it].uid }) { cards(this, it) }

                item { SettingsLogoutButton(childrenViewModel) }
            }
        }
    }
}

@Composable
private fun SettingsTabHeader() {
    Text(
        "点一个孩子，设置每日时长、可用时段、应用限额和守护状态。",
        style = SnTypography.typography.bodyMedium,
        color = SnColors.textSecondary,
    )
}

@Composable
private fun SettingsLogoutButton(vm: ChildrenViewModel) {
    SnOutlineButton(text = "退出登录", onClick = { vm.logout() }, modifier = Modifier.fillMaxWidth())
}

/**
 * Captures dto in a no-argument lambda, so a click handler can forward that exact card to
 * onChildClick.
 */
internal fun childClickAction(onChildClick: (ChildCardDto) -> Unit, dto: ChildCardDto): () -> Unit = { onChildClick(dto) }

@Composable
internal fun ColumnScope.childCardContent(dto: ChildCardDto) {
    // A blank or whitespace-only name falls back to a generic label.
    Text(dto.displayName.ifBlank { "孩子" }, style = SnTypography.typography.titleMedium, color = SnColors.ink)
    Spacer(Modifier.height(SnDimen.space4))
    // The released-guard suffix is added only when guardReleased is true. Otherwise the line ends
    // after the daily limit.
    Text(
        "今天已用 ${minutesToText(dto.todayUsedMinutes)} · 每日 ${totalLimitText(dto.todayLimitMinutes)}" +
            if (dto.guardReleased) " · 已解除守护" else "",
        style = SnTypography.typography.bodySmall,
        color = SnColors.textSecondary,
    )
}
