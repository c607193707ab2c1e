package com.brivafen.common.ui.theme

import androidx.compose.ui.unit.dp

object SnDimen {
    val space4 = 4.dp
    val space8 = 8.dp
    val space12 = 12.dp
    val space16 = 16.dp
    val space20 = 20.dp
    val space24 = 24.dp
    val space32 = 32.dp
    val space48 = 48.dp

    val pageHorizontal = 20.dp
    val cardPadding = 16.dp
    val borderWidth = 1.5.dp
    val panelOffset = 3.dp
    val radiusCard = 12.dp
    // Larger than any badge, so RoundedCornerShape clamps it to a pill.
    val radiusBadge = 999.dp

    val iconSmall = 16.dp
    val iconMedium = 24.dp
    val iconLarge = 32.dp
    val minTouchTarget = 48.dp
}
