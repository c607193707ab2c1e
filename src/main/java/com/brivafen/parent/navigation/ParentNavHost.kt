/*
 * Chooses the parent app's first screen from stored session data and builds its navigation graph.
 * A breathing splash screen shows until a one-time check of the token store sets the start route.
 * A NavHost is then built with login, unlock, main and child settings destinations. Login and
 * unlock replace themselves with main, and both logout callbacks return to login. The requestedTab
 * state lets the child settings page ask the main scaffold to open the review tab, and the
 * scaffold clears it once consumed.
 */
package com.brivafen.parent.navigation

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.compose.material3.Text
import com.brivafen.common.di.ServiceLocator
import com.brivafen.common.ui.component.SnDog
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.parent.ui.auth.LoginScreen
import com.brivafen.parent.ui.auth.UnlockScreen
import com.brivafen.parent.ui.main.MainScaffold
import com.brivafen.parent.ui.settings.ChildSettingsScreen
import kotlinx.coroutines.launch

@Composable
fun ParentNavHost() {
    val controller = rememberNavController()
    val scope = rememberCoroutineScope()
    val store = ServiceLocator.tokenStore
    // Null means the startup check has not finished yet, and the splash is shown until then.
    var startRoute by remember { mutableStateOf<String?>(null) }
    // Kept above the NavHost so the child settings destination can set it and the main destination
    // can read it.
    var requestedTab by remember { mutableStateOf<MainTab?>(null) }

    // Runs once when this composable enters composition, and warmUp finishes before either value
    // is read.
    LaunchedEffect(Unit) {
        store.warmUp()
        val hasToken = !store.currentToken().isNullOrBlank()
        val hasLock = !store.parentLockHash().isNullOrBlank()
        // A missing token wins over a lock, so with no token and a lock hash set the user still
        // goes to login. With a token and a blank lock hash the route is main, and whitespace-only
        // values count as absent.
        startRoute = when {
            !hasToken -> Routes.LOGIN
            hasLock -> Routes.UNLOCK
            else -> Routes.MAIN
        }
    }

    // Copied into a local val so the smart cast to non-null works on the delegated var.
    val start = startRoute
    // The NavHost is not built until the effect's assignment triggers a recomposition with a real
    // start route.
    if (start == null) {
        SplashScreen()
        return
    }

    NavHost(navController = controller, startDestination = start) {
        composable(Routes.LOGIN) {
            LoginScreen(onLoggedIn = {
                controller.navigate(Routes.MAIN) {
                    // Removes login from the back stack, so pressing back on main does not return
                    // to it.
                    popUpTo(Routes.LOGIN) { inclusive = true }
                }
            })
        }
        composable(Routes.UNLOCK) {
            UnlockScreen(
                onUnlocked = {
                    controller.navigate(Routes.MAIN) {
                        popUpTo(Routes.UNLOCK) { inclusive = true }
                    }
                },
                onLogout = {
                    // Sign out and clear the whole back stack, back to login.
                    scope.launch {
                        store.clearSession()
                        // Runs only after clearSession completes inside the coroutine, so login
                        // appears with the session already cleared.
                        controller.navigate(Routes.LOGIN) {
                            popUpTo(0) { inclusive = true }
                        }
                    }
                }
            )
        }
        composable(Routes.MAIN) {
            MainScaffold(
                onOpenChildSettings = { uid -> controller.navigate(Routes.childSettings(uid)) },
                onLoggedOut = {
                    controller.navigate(Routes.LOGIN) {
                        // Removes main and everything above it, leaving login on top. This path
                        // navigates only and does not call clearSession itself.
                        popUpTo(Routes.MAIN) { inclusive = true }
                    }
                },
                requestedTab = requestedTab,
                onRequestedTabConsumed = { requestedTab = null }
            )
        }
        composable(Routes.CHILD_SETTINGS) { backStackEntry ->
            val childUid = backStackEntry.arguments?.getString("childUid") ?: ""
            ChildSettingsScreen(
                childUid = childUid,
                onBack = { controller.popBackStack() },
                // Requests the review tab on the main screen, then pops the
                // settings page so it shows there.
                onOpenReview = {
                    requestedTab = MainTab.REVIEW
                    controller.popBackStack()
                },
            )
        }
    }
}

@Composable
private fun SplashScreen() {
    val infinite = rememberInfiniteTransition(label = "splash")
    // Scales from 1 to 1.08 over 1600 ms, then reverses, so one full breath takes 3200 ms.
    val breath by infinite.animateFloat(
        initialValue = 1f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Reverse),
        label = "breath"
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(SnColors.backgroundGradientStart, SnColors.backgroundGradientEnd)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier.graphicsLayer { scaleX = breath; scaleY = breath },
                contentAlignment = Alignment.TopStart
            ) {
                SnDog(size = 148.dp)
            }
            Spacer(Modifier.height(SnDimen.space16))
            Text(
                "家长守护",
                style = SnTypography.typography.headlineLarge,
                color = SnColors.prussianBlue
            )
            Spacer(Modifier.height(SnDimen.space8))
            Text(
                "陪伴，而不是监视",
                style = SnTypography.typography.bodyMedium,
                color = SnColors.textSecondary
            )
        }
    }
}
