package com.brivafen.common.ui.theme

import androidx.compose.ui.graphics.Color

object SnColors {
    val paper = Color(0xFFFAF7F0)
    val snoopyWhite = Color(0xFFFFFFFF)
    val ink = Color(0xFF1A1A1A)
    val doghouseRed = Color(0xFFC8372D)
    val prussianBlue = Color(0xFF1F3A5F)

    val background = paper
    val backgroundGradientStart = paper
    val backgroundGradientEnd = Color(0xFFF3EADA)
    val cardBackground = snoopyWhite
    val inputBackground = Color(0xFFEDEAE4)
    val wash = Color(0xFFEFEAE0)
    val panelBorder = ink
    val panelShadow = ink

    val textPrimary = ink
    val textSecondary = Color(0xFF5A5A5A)
    // Screens also use it for hint lines, so it stays at about 3:1 on paper.
    val textDisabled = Color(0xFF8A8A8A)
    val textOnDark = paper
}
