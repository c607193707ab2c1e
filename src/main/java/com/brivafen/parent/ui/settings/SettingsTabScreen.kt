package com.brivafen.parent.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivafen.common.ui.component.SnEmptyView
import com.brivafen.common.ui.component.SnTopBar
import com.brivafen.common.ui.component.SnTopBarAction
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.parent.ui.main.ChildrenViewModel

@Composable
fun SettingsTabScreen(
    childrenViewModel: ChildrenViewModel,
    onChildClick: (childId: String) -> Unit,
) {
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

        // With no children, the empty view replaces the whole list, including its logout button,
        // so the top bar action is then the only way to log out.
        if (uiState.children.isEmpty()) {
            SnEmptyView(
                title = "还没有绑定孩子",
                description = "先在首页生成邀请码完成绑定",
                modifier = Modifier.weight(1f),
            )
        } else {
            // weight(1f) gives the list the height left below the top bar.
            LazyColumn(
                contentPadding = PaddingValues(
                    horizontal = SnDimen.pageHorizontal,
                    vertical = SnDimen.space16,
                ),
                verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
                modifier = Modifier.weight(1f),
            ) {
                item { SettingsTabHeader() }

                // Keyed by uid so rows keep their identity and state when children are added,
                // removed or reordered; uids must be unique, since LazyColumn rejects duplicate
                // keys.
                items(uiState.children, key = { it.uid }) { child ->
                    SettingsChildItem(child = child, onClick = { onChildClick(child.uid) })
                }

                item { SettingsLogoutButton(childrenViewModel) }
            }
        }
    }
}
