package com.brivafen.common.ui.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

@Composable
fun SnTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    errorMessage: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = SnTypography.typography.bodyLarge,
        label = if (label != null) { { Text(label) } } else null,
        placeholder = if (placeholder != null) { { Text(placeholder) } } else null,
        supportingText = if (errorMessage != null) { { Text(errorMessage) } } else null,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        shape = RoundedCornerShape(SnDimen.radiusCard),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = SnColors.textPrimary,
            unfocusedTextColor = SnColors.textPrimary,
            disabledTextColor = SnColors.textDisabled,
            errorTextColor = SnColors.textPrimary,
            focusedContainerColor = SnColors.snoopyWhite,
            unfocusedContainerColor = SnColors.inputBackground,
            disabledContainerColor = SnColors.inputBackground,
            errorContainerColor = SnColors.snoopyWhite,
            cursorColor = SnColors.ink,
            errorCursorColor = SnColors.doghouseRed,
            focusedBorderColor = SnColors.ink,
            unfocusedBorderColor = SnColors.panelBorder,
            disabledBorderColor = SnColors.textDisabled,
            errorBorderColor = SnColors.doghouseRed,
            focusedLabelColor = SnColors.ink,
            unfocusedLabelColor = SnColors.textSecondary,
            disabledLabelColor = SnColors.textDisabled,
            errorLabelColor = SnColors.doghouseRed,
            focusedPlaceholderColor = SnColors.textDisabled,
            unfocusedPlaceholderColor = SnColors.textDisabled,
            disabledPlaceholderColor = SnColors.textDisabled,
            errorPlaceholderColor = SnColors.textDisabled,
            errorSupportingTextColor = SnColors.doghouseRed,
        ),
    )
}
