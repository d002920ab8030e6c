/*
 * Shows text in an alert dialog where the user can select and copy any part of it; the close
 * button and outside taps both call onDismiss.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** 可自由选择、复制部分文字的对话框。 */
@Composable
fun SelectTextDialog(text: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("选择文字") },
        text = {
            // 长文本在对话框内滚动。
            SelectionContainer {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // SelectionContainer wraps the scrolling column, so a selection can span
                    // everything SelectTextDialogContent.Content renders.
                    SelectTextDialogContent.Content(text)
                }
            }
        },
        containerColor = GlassWhite
    )
}
