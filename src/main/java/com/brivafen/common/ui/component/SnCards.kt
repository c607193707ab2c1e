package com.brivafen.common.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivafen.common.R
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen

@Composable
fun SnCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(SnDimen.radiusCard)
    Column(
        modifier = modifier
            .fillMaxWidth()
            // Room for the hard shadow, which is drawn down-right outside the card itself.
            .padding(end = SnDimen.panelOffset, bottom = SnDimen.panelOffset)
            .drawBehind {
                val offset = SnDimen.panelOffset.toPx()
                drawRoundRect(
                    color = SnColors.panelShadow,
                    topLeft = Offset(offset, offset),
                    size = size,
                    cornerRadius = CornerRadius(SnDimen.radiusCard.toPx()),
                )
            }
            .clip(shape)
            .background(SnColors.cardBackground)
            .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(SnDimen.cardPadding),
        content = content,
    )
}

@Composable
fun SnSoftCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(SnDimen.radiusCard)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SnColors.wash)
            .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
            .padding(SnDimen.cardPadding),
        content = content,
    )
}

/** Diagonal ink hatch over a wash panel: drawn behind the content, so text stays on top. */
fun Modifier.snHatch(): Modifier = drawBehind {
    val step = 8.dp.toPx()
    val stroke = 1.dp.toPx()
    val color = SnColors.ink.copy(alpha = 0.07f)
    clipRect {
        var x = -size.height
        while (x < size.width) {
            drawLine(color, Offset(x, size.height), Offset(x + size.height, 0f), stroke)
            x += step
        }
    }
}

@Composable
fun SnDog(size: Dp, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.sn_dog),
        contentDescription = "小狗",
        modifier = modifier.size(size),
    )
}

@Composable
fun SnBar(progress: Float, color: Color, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(SnDimen.radiusBadge))
            .background(SnColors.inputBackground),
    ) {
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .fillMaxHeight()
                .background(color),
        )
    }
}
