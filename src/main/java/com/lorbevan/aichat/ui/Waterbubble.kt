/*
 * Builds the shared list-row look used across screens. The row is a rounded, softly tinted card
 * with slots for leading, headline, optional supporting and trailing content, and it supplies the
 * text styles, so callers can pass a plain Text without colors. The avatar decodes a Base64 image
 * into a 44dp circle and falls back to a text circle of the same size. The chevron is a gray
 * end-of-row arrow.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * 圆角浅色卡片式的列表行：左侧 leading，中间标题和可选副标题，右侧 trailing。
 * 点击由调用方在 modifier 里给出；它接在裁剪之后，所以水波纹不会超出卡片。
 */
@Composable
fun WaterbubbleListItem(
    leading: @Composable () -> Unit,
    headline: @Composable () -> Unit,
    supporting: (@Composable () -> Unit)? = null,
    trailing: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    // Modifier order matters. The outer vertical padding spaces rows apart outside the card. Clip
    // and background form the card. The caller's modifier comes next, and the inner padding comes
    // last, so a click set by the caller covers the whole card, inner margins included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(GlassWhiteSoft)
            .then(modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        leading()
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after leading, trailing and the two
        // spacers.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            // The style reaches the caller's Text through composition, so a headline that sets its
            // own style or color overrides titleMedium in WinTextDark.
            ProvideTextStyle(MaterialTheme.typography.titleMedium.copy(color = WinTextDark)) {
                headline()
            }
            // Without supporting content nothing is emitted here, and the row holds just the
            // headline.
            if (supporting != null) {
                ProvideTextStyle(MaterialTheme.typography.bodySmall.copy(color = WinTextGray)) {
                    supporting()
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        trailing()
    }
}

/** 圆形头像：image 是 Base64 图片文字，无法显示时换成 fallbackText（通常是名字首字）。 */
@Composable
fun WaterbubbleAvatar(image: String, fallbackText: String) {
    // Keyed on image, the Base64 text is decoded again only when it changes, not on every
    // recomposition. A null result selects the lettered circle below.
    val bitmap = remember(image) { decodeBase64Resized(image, 256) }
    if (bitmap != null) {
        // Crop fills the whole circle and cuts off the overflow of a non-square picture instead of
        // leaving empty bands.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.size(44.dp).clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        // The fallback uses the same 44dp circle as the image, so rows line up whichever branch
        // runs.
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).background(GlassBlue),
            contentAlignment = Alignment.Center
        ) {
            Text(fallbackText, color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** 列表行右侧的箭头。 */
@Composable
fun WaterbubbleChevron() {
    // The arrow is decorative, so it has no content description. The AutoMirrored icon points the
    // other way in right-to-left layouts.
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = WinTextGray
    )
}
