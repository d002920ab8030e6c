/*
 * Wraps OutlinedTextField in the app's translucent white fill and blue focus accents. Every
 * behaviour parameter is passed through unchanged, so it can stand in for the stock field in forms
 * such as the login screen.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * 半透明白底的描边输入框。singleLine 为 true 时 maxLines 默认 1；
 * 密码框传 visualTransformation。
 */
@Composable
fun GlassOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    visualTransformation: VisualTransformation = VisualTransformation.None
) {
    // The maxLines default is computed from singleLine in the parameter list, so singleLine = true
    // alone gives 1, while an explicit maxLines overrides it. The fill is more opaque when focused
    // (0.85) than unfocused (0.7), so the active field stands out. Colours not listed here, such
    // as error and disabled, keep the Material3 defaults.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label,
        placeholder = placeholder,
        singleLine = singleLine,
        maxLines = maxLines,
        visualTransformation = visualTransformation,
        shape = RoundedCornerShape(6.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = WinTextDark,
            unfocusedTextColor = WinTextDark,
            focusedContainerColor = GlassWhite.copy(alpha = 0.85f),
            unfocusedContainerColor = GlassWhite.copy(alpha = 0.7f),
            focusedBorderColor = WinBlue,
            focusedLabelColor = WinBlue,
            cursorColor = WinBlue
        )
    )
}
