/*
 * Renders the body of the forward-image dialog: a title, then either a centered spinner while
 * loading is true or a height-capped list of characters. Each list row is drawn by
 * ForwardImageDialogItem, which receives the same scope, token, image data and dismiss callback.
 * The caller owns the loading and characters states, and changing their values recomposes this
 * content.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorbevan.aichat.CharacterInfo

import kotlinx.coroutines.CoroutineScope

/** 转发图片 Dialog 的内容 */
internal object ForwardImageDialogContent {
    @Composable
    fun Content(
        scope: CoroutineScope,
        token: String,
        imageBase64: String,
        onDismiss: () -> Unit,
        loading: MutableState<Boolean>,
        characters: MutableState<List<CharacterInfo>>,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("转发给 AI 角色", style = MaterialTheme.typography.titleMedium, color = WinTextDark)
            Spacer(Modifier.height(8.dp))
            // Reading loading.value during composition subscribes to it, so flipping the flag
            // swaps the spinner for the list with no other signal.
            if (loading.value) {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // The 400dp cap makes a long character list scroll inside the dialog instead of
                // stretching it.
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    // Rows are keyed by character name, so names must be unique within the list.
                    items(characters.value, key = { it.name }) { character ->
                        ForwardImageDialogItem(character, scope, token, imageBase64, onDismiss)
                    }
                }
            }
        }
    }
}
