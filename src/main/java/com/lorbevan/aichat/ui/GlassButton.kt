/*
 * Wraps a Material3 Button in the app's light glass look: a soft white fill, blue text and a faint
 * blue outline with 12dp corners. Callers supply only the text, the action and a layout modifier.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 浅色玻璃风格的文字按钮。 */
@Composable
fun GlassButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The border reuses WinBlue at 40% alpha, so the outline matches the text colour but stays
    // fainter.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = GlassWhiteSoft, contentColor = WinBlue),
        border = BorderStroke(1.dp, WinBlue.copy(alpha = 0.4f))
    ) {
        Text(text)
    }
}
