@file:JvmName("MainActivityKt")

package com.lorbevan.aichat

import androidx.compose.runtime.Composable
import com.lorbevan.aichat.ui.TouhouTheme

/**
 * JvmName fixes this file's JVM class name; AppRoot wraps navigation in the theme.
 */
@Composable
fun AppRoot() {
    TouhouTheme {
        AppNavigation()
    }
}
