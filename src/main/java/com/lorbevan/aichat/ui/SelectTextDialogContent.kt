/*
 * Shows the given text in the dialog body in the large body style and dark text color, holding no
 * state.
 */
package com.lorbevan.aichat.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 选择文字 Dialog 的内容 */
internal object SelectTextDialogContent {
    @Composable
    fun Content(text: String) {
        Text(text = text, style = MaterialTheme.typography.bodyLarge, color = WinTextDark)
    }
}
