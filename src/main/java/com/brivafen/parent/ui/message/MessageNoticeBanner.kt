package com.brivafen.parent.ui.message

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow

import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.component.snHatch
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

/** Most code points a preview shows before it is cut. */
private const val PREVIEW_MAX_CHARS = 20

/**
 * The in-foreground heads-up for a new incoming message: a hatched card with two text
 * actions. 查看 calls [onOpen]; 知道了 calls [onDismiss]. Title and preview are single-line.
 */
@Composable
fun MessageNoticeBanner(
    childName: String,
    notice: MessageNotice,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cardShape = RoundedCornerShape(SnDimen.radiusCard)
    // The clip comes before background and hatch so both stay inside the rounded corners. The
    // border reuses the same shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(SnColors.wash)
            .snHatch()
            .border(SnDimen.borderWidth, SnColors.panelBorder, cardShape)
            .padding(start = SnDimen.cardPadding, top = SnDimen.space8, end = SnDimen.space4, bottom = SnDimen.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts only the width the two buttons leave, so long titles
        // ellipsize rather than push the buttons out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "${childName}发来一条消息",
                style = SnTypography.typography.titleSmall,
                color = SnColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(SnDimen.space4))
            Text(
                text = messagePreview(notice.body),
                style = SnTypography.typography.bodySmall,
                color = SnColors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        SnTextButton(text = "查看", onClick = onOpen, color = SnColors.ink)
        SnTextButton(text = "知道了", onClick = onDismiss, color = SnColors.textSecondary)
    }
}

/**
 * A one-line preview of [body]: every run of whitespace (newlines included, ordinary or
 * ideographic spaces) collapses to a single space, then the text is cut at
 * [PREVIEW_MAX_CHARS] code points with an ellipsis. Counting code points — not `String`
 * length — keeps surrogate pairs such as emoji from being split.
 */
private fun messagePreview(body: String): String {
    val singleLine = body.replace(WHITESPACE, " ").trim()
    // An empty or all-whitespace body shows a placeholder instead of a blank preview line.
    if (singleLine.isEmpty()) return "（这条消息没有文字内容）"
    return if (singleLine.codePointCount(0, singleLine.length) <= PREVIEW_MAX_CHARS) {
        singleLine
    } else {
        // Cut at the offset of the twentieth code point, not at index 20, so an emoji's surrogate
        // pair is never split. trimEnd keeps a space at the cut from sitting before the ellipsis.
        // A 25-code-point body shows its first 20 plus "…".
        singleLine.substring(0, singleLine.offsetByCodePoints(0, PREVIEW_MAX_CHARS)).trimEnd() + "…"
    }
}

/**
 * Java's \s matches only ASCII whitespace unless the pattern is compiled with a Unicode flag, so
 * the ideographic space U+3000 is listed explicitly.
 */
private val WHITESPACE = Regex("[\\s\\u3000]+")
