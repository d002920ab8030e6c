/*
 * Shows a back arrow in an IconButton that passes taps to onClick.
 */
package com.lorbevan.aichat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** 顶栏返回按钮，颜色随顶栏的 navigationIconContentColor。 */
@Composable
fun FrutigerBackButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        // The auto-mirrored arrow flips in right-to-left layouts, and screen readers read the
        // description.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
