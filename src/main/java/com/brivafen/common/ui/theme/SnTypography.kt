package com.brivafen.common.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

object SnTypography {
    private fun style(size: Int, line: Int, weight: FontWeight, spacing: TextUnit = 0.sp) =
        TextStyle(fontSize = size.sp, lineHeight = line.sp, fontWeight = weight, letterSpacing = spacing)

    val typography = Typography(
        headlineLarge = style(28, 36, FontWeight.Bold),
        headlineMedium = style(24, 32, FontWeight.Bold),
        titleLarge = style(20, 28, FontWeight.Bold),
        titleSmall = style(14, 20, FontWeight.SemiBold),
        bodyLarge = style(16, 24, FontWeight.Normal),
        bodyMedium = style(14, 20, FontWeight.Normal),
        bodySmall = style(12, 18, FontWeight.Normal),
        labelLarge = style(14, 20, FontWeight.SemiBold, 0.1.sp),
        labelMedium = style(12, 16, FontWeight.Medium, 0.2.sp),
        labelSmall = style(11, 16, FontWeight.Medium, 0.2.sp),
    )

    // Tabular figures keep a ticking countdown from jiggling.
    val metricNumberSmall = TextStyle(
        fontSize = 18.sp,
        lineHeight = 24.sp,
        fontWeight = FontWeight.Bold,
        fontFeatureSettings = "tnum",
    )
}
