/*
 * Wraps AppNavigation in TouhouTheme so every screen uses that theme.
 */
package com.lorbevan.aichat

import androidx.compose.runtime.Composable
import com.lorbevan.aichat.ui.TouhouTheme

/** AppRoot wraps navigation in the theme. */
@Composable
fun AppRoot() {
    TouhouTheme {
        AppNavigation()
    }
}
