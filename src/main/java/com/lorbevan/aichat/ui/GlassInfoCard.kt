/*
 * Two small list pieces: a full-width rounded card that shows one line of text in colours the
 * caller picks, and a section heading in the dark text colour.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 只有一行提示文字的圆角卡片，例如“暂无公告”。 */
@Composable
fun GlassInfoCard(text: String, textColor: Color, backgroundColor: Color) {
    // Padding comes after fillMaxWidth and before the Surface draws its background, so it acts as
    // an outer margin: the card spans the row less 12dp on each side.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = backgroundColor
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(16.dp),
            color = textColor,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** 列表里的分组标题。 */
@Composable
fun SectionTitle(text: String) {
    // A plain text heading with titleMedium style and 16dp horizontal, 8dp vertical padding; it
    // has no background and no click handling.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = WinTextDark,
        style = MaterialTheme.typography.titleMedium
    )
}
