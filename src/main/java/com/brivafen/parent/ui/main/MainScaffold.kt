package com.brivafen.parent.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.parent.data.ParentGuardian
import com.brivafen.parent.navigation.MainTab
import com.brivafen.parent.ui.english.EnglishNewSubmissionBanner
import com.brivafen.parent.ui.english.EnglishReviewScreen
import com.brivafen.parent.ui.english.EnglishReviewViewModel
import com.brivafen.parent.ui.home.HomeScreen
import com.brivafen.parent.ui.message.MessageNoticeBanner
import com.brivafen.parent.ui.message.MessageScreen
import com.brivafen.parent.ui.message.MessageViewModel
import com.brivafen.parent.ui.settings.SettingsTabScreen
import com.brivafen.parent.ui.stats.StatsScreen
import kotlinx.coroutines.delay

/** 底栏 Tab 图标 */
private fun MainTab.icon(): ImageVector = when (this) {
    MainTab.HOME -> Icons.Filled.Home
    MainTab.REVIEW -> Icons.AutoMirrored.Filled.FactCheck
    MainTab.MESSAGE -> Icons.AutoMirrored.Filled.Chat
    MainTab.SETTINGS -> Icons.Filled.Settings
    MainTab.STATS -> Icons.Filled.BarChart
}

@Composable
private fun SnBottomBar(
    selected: MainTab,
    unreadCount: Int,
    pendingReviewCount: Int,
    onSelect: (MainTab) -> Unit,
) {
    NavigationBar(
        modifier = Modifier
            .drawBehind {
                // Thin top border of borderWidth across the full bar, drawn behind the content
                // since tonal elevation is zero.
                drawRect(
                    color = SnColors.panelBorder,
                    topLeft = Offset.Zero,
                    size = Size(size.width, SnDimen.borderWidth.toPx()),
                )
            },
        containerColor = SnColors.snoopyWhite,
        tonalElevation = 0.dp,
    ) {
        MainTab.entries.forEach { tab ->
            val badge = when (tab) {
                // Only MESSAGE and REVIEW carry counts, and a badge is shown only when the count
                // is above 0.
                MainTab.MESSAGE -> unreadCount
                MainTab.REVIEW -> pendingReviewCount
                else -> 0
            }
            val isSelected = selected == tab
            NavigationBarItem(
                selected = isSelected,
                onClick = { onSelect(tab) },
                icon = {
                    BadgedBox(
                        badge = {
                            if (badge > 0) {
                                // Colours are swapped on the selected item so the badge stays
                                // visible against the ink indicator.
                                UnreadBadge(badge, inverted = isSelected)
                            }
                        },
                    ) {
                        Icon(
                            tab.icon(),
                            contentDescription = tab.label,
                        )
                    }
                },
                label = {
                    Text(
                        tab.label,
                        style = SnTypography.typography.labelSmall,
                    )
                },
                alwaysShowLabel = true,
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = SnColors.paper,
                    selectedTextColor = SnColors.ink,
                    indicatorColor = SnColors.ink,
                    unselectedIconColor = SnColors.textDisabled,
                    unselectedTextColor = SnColors.textDisabled,
                ),
            )
        }
    }
}

@Composable
private fun UnreadBadge(count: Int, inverted: Boolean) {
    Badge(
        containerColor = if (inverted) SnColors.paper else SnColors.ink,
        contentColor = if (inverted) SnColors.ink else SnColors.paper,
    ) {
        // Counts above 99 are capped, e.g. 150 shows "99+".
        Text(
            text = if (count > 99) "99+" else count.toString(),
            style = SnTypography.typography.labelSmall,
        )
    }
}

@Composable
fun MainScaffold(
    onOpenChildSettings: (String) -> Unit,
    onLoggedOut: () -> Unit,
    /** 预选底栏 Tab；应用后调用 [onRequestedTabConsumed] */
    requestedTab: MainTab? = null,
    onRequestedTabConsumed: () -> Unit = {},
) {
    // Plain remember, so the selection is lost when the composition is recreated (e.g. on a
    // configuration change) and falls back to HOME.
    var selectedTab by remember { mutableStateOf(MainTab.HOME) }
    // These ViewModels are scoped to the enclosing ViewModelStoreOwner, so their state survives
    // tab switches. HOME, SETTINGS and STATS share childrenVm.
    val childrenVm: ChildrenViewModel = viewModel()
    val messageVm: MessageViewModel = viewModel()
    val reviewVm: EnglishReviewViewModel = viewModel()
    val childrenUi = childrenVm.uiState
    val messageUi = messageVm.uiState
    val reviewUi = reviewVm.uiState

    // Runs again on every child switch, pointing the message watch at the new uid.
    LaunchedEffect(childrenUi.selectedChildUid) {
        messageVm.watchPeer(childrenUi.selectedChildUid)
    }

    LaunchedEffect(childrenUi.children) {
        reviewVm.onChildrenChanged(childrenUi.children)
    }

    // HomeScreen navigates itself when loggedOut turns true; a sign-out from any other tab (e.g.
    // Settings) must reach login too, so only one of the two watchers acts.
    LaunchedEffect(childrenUi.loggedOut) {
        if (childrenUi.loggedOut && selectedTab != MainTab.HOME) onLoggedOut()
    }

    // Unit key: connects once each time this scaffold enters composition.
    LaunchedEffect(Unit) {
        ParentGuardian.connectRealtime()
    }

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        messageVm.onAppForeground()
    }
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        messageVm.onAppBackground()
    }

    // Separate from the resume effect above; both run on every ON_RESUME.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        reviewVm.ensureLoaded()
    }

    // 切到请求的 Tab
    LaunchedEffect(requestedTab) {
        // Null means no pending request. The caller should reset requestedTab after the consumed
        // callback; otherwise asking for the same tab again leaves the key unchanged and this does
        // not rerun.
        if (requestedTab != null) {
            selectedTab = requestedTab
            onRequestedTabConsumed()
        }
    }

    // 英语新作业横幅：12 秒自动消失
    LaunchedEffect(reviewUi.newcomer?.submissionId) {
        // Keyed on submissionId so each new submission restarts the 12 s timer. When newcomer is
        // cleared early, the key changes and the pending delay is cancelled without a second
        // dismiss.
        if (reviewUi.newcomer != null) {
            delay(NEWCOMER_BANNER_MS)
            reviewVm.dismissNotice()
        }
    }

    // 消息横幅：12 秒自动消失
    LaunchedEffect(messageUi.notice?.messageId) {
        // Same scheme as the homework banner, keyed on messageId. The timer also runs while the
        // banner is hidden on the MESSAGE tab, so the notice expires there too.
        if (messageUi.notice != null) {
            delay(MESSAGE_NOTICE_BANNER_MS)
            messageVm.dismissNotice()
        }
    }

    Scaffold(
        bottomBar = {
            SnBottomBar(
                selected = selectedTab,
                unreadCount = messageUi.unreadCount,
                pendingReviewCount = reviewUi.pendingCount,
                onSelect = { selectedTab = it },
            )
        },
        containerColor = SnColors.background,
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            // Only the selected tab is composed, so state remembered inside a screen is dropped
            // when leaving it. ViewModel state is kept.
            when (selectedTab) {
                MainTab.HOME -> HomeScreen(
                    vm = childrenVm,
                    onChildClick = onOpenChildSettings,
                    onLoggedOut = onLoggedOut,
                )
                MainTab.REVIEW -> EnglishReviewScreen(
                    viewModel = reviewVm,
                    children = childrenUi.children,
                )
                MainTab.MESSAGE -> MessageScreen(
                    viewModel = messageVm,
                    children = childrenUi.children,
                    selectedChildUid = childrenUi.selectedChildUid,
                    onSelectChild = childrenVm::selectChild,
                )
                MainTab.SETTINGS -> SettingsTabScreen(
                    childrenViewModel = childrenVm,
                    onChildClick = onOpenChildSettings,
                )
                MainTab.STATS -> StatsScreen(childrenViewModel = childrenVm)
            }

            // 浮层：新作业横幅（英语）+ 新消息提示
            val msgBanner = messageUi.notice
            val newcomerBanner = reviewUi.newcomer
            // The message banner is not drawn on the MESSAGE tab, but the notice stays set until
            // dismissed or timed out.
            val showMessageBanner = msgBanner != null && selectedTab != MainTab.MESSAGE
            if (showMessageBanner || newcomerBanner != null) {
                Column(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space8),
                    verticalArrangement = Arrangement.spacedBy(SnDimen.space8),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // showMessageBanner already implies a non-null notice; the explicit check is
                    // kept so msgBanner can be used as non-null below.
                    if (msgBanner != null && showMessageBanner) {
                        val sender = childrenUi.children
                            .firstOrNull { it.uid == msgBanner.peerUid }
                        // Fallback label when peerUid matches no known child.
                        val senderName = sender?.displayName ?: "孩子"
                        MessageNoticeBanner(
                            childName = senderName,
                            notice = msgBanner,
                            onOpen = {
                                sender?.let { childrenVm.selectChild(it.uid) }
                                selectedTab = MainTab.MESSAGE
                                messageVm.dismissNotice()
                            },
                            onDismiss = messageVm::dismissNotice,
                        )
                    }
                    if (newcomerBanner != null) {
                        EnglishNewSubmissionBanner(
                            notice = newcomerBanner,
                            onOpen = {
                                selectedTab = MainTab.REVIEW
                                reviewVm.openFromNotice()
                            },
                            onDismiss = reviewVm::dismissNotice,
                        )
                    }
                }
            }
        }
    }
}

/** 消息/横幅自动消失：12 秒 */
private const val MESSAGE_NOTICE_BANNER_MS = 12_000L
/**
 * Kept separate from the message duration so the two can differ.
 */
private const val NEWCOMER_BANNER_MS = 12_000L
