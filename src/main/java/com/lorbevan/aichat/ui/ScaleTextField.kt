/*
 * A plain outlined text field for dialogs. It takes its label as a string and uses the blue focus
 * accents without the glass fill of GlassOutlinedTextField.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** 对话框里用的简单输入框，标签为纯文字。 */
@Composable
fun ScaleTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    singleLine: Boolean = false
) {
    // There is no modifier parameter, so the field keeps its default width. When singleLine is
    // false, no maxLines limit is set.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        shape = RoundedCornerShape(6.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = WinBlue,
            focusedLabelColor = WinBlue,
            cursorColor = WinBlue
        )
    )
}
