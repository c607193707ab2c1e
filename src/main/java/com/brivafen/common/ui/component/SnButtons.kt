/*
 * Provides the app's button set as thin wrappers over one internal SnButton, each fixing the
 * colours, border and size. Primary and secondary buttons fill the width and can show a spinner;
 * outline buttons keep the caller's width and never load. SnTextButton stands apart and greys its
 * own text when disabled.
 */
package com.brivafen.common.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

/**
 * Filled button: ink container, paper-coloured content, no border.
 */
@Composable
fun SnPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) = SnButton(text, onClick, modifier.fillMaxWidth(), enabled, loading, SnColors.ink, SnColors.paper, bordered = false)

/**
 * Light container with ink text and an ink border.
 */
@Composable
fun SnSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) = SnButton(
    text, onClick, modifier.fillMaxWidth(), enabled, loading, SnColors.snoopyWhite, SnColors.ink, bordered = true,
)

/**
 * Transparent container with an ink border; loading is always false.
 */
@Composable
fun SnOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = SnButton(text, onClick, modifier, enabled, false, Color.Transparent, SnColors.ink, bordered = true)

/**
 * small = true drops the minimum touch height and uses the tighter padding.
 */
@Composable
fun SnSmallOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = SnButton(text, onClick, modifier, enabled, false, Color.Transparent, SnColors.ink, bordered = true, small = true)

@Composable
fun SnTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = SnColors.ink,
) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // The colour is set on Text directly, which overrides TextButton's own disabled colour, so
        // this line picks the disabled colour itself.
        Text(text, color = if (enabled) color else SnColors.textDisabled, style = SnTypography.typography.labelLarge)
    }
}

@Composable
internal fun SnButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    containerColor: Color,
    contentColor: Color,
    bordered: Boolean,
    small: Boolean = false,
) {
    // A loading button is disabled but keeps its colours; only a truly disabled one greys out.
    val disabledContainer = when {
        // Example: a disabled outline button stays transparent, a disabled primary button turns
        // inputBackground, and a loading primary button stays ink.
        loading || containerColor == Color.Transparent -> containerColor
        else -> SnColors.inputBackground
    }
    val disabledContent = if (loading) contentColor else SnColors.textDisabled
    Button(
        onClick = onClick,
        modifier = if (small) modifier else modifier.heightIn(min = SnDimen.minTouchTarget),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(SnDimen.radiusCard),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = disabledContainer,
            disabledContentColor = disabledContent,
        ),
        border = if (bordered) {
            // The border stays ink while loading and greys out only when the caller disabled the
            // button.
            BorderStroke(SnDimen.borderWidth, if (enabled || loading) SnColors.ink else SnColors.textDisabled)
        } else {
            null
        },
        contentPadding = if (small) {
            PaddingValues(horizontal = SnDimen.space12, vertical = SnDimen.space4)
        } else {
            ButtonDefaults.ContentPadding
        },
    ) {
        // The spinner takes contentColor and sits before the label, with a space8 gap between
        // them.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(SnDimen.iconSmall),
                color = contentColor,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(SnDimen.space8))
        }
        // Small buttons use labelMedium; all others use labelLarge.
        Text(
            text,
            style = if (small) SnTypography.typography.labelMedium else SnTypography.typography.labelLarge,
        )
    }
}
