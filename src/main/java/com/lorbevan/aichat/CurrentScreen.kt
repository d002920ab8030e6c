/*
 * Shows LoginScreen or HomeScreen for the current Screen and turns their callbacks into changes to
 * state owned by AppNavigation. A successful login swaps in Screen.Home with the token and
 * username. Logout clears AuthStore before going back to Login. A wallpaper pick is saved to
 * SettingsStore before the shared index is set. A found update fills updateInfo and reopens the
 * update page.
 */
package com.lorbevan.aichat

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorbevan.aichat.ui.HomeScreen
import com.lorbevan.aichat.ui.LoginScreen

/** 按当前 Screen 显示登录页或首页。 */
@Composable
fun CurrentScreen(
    context: Context,
    screen: MutableState<Screen>,
    wallpaperIndex: MutableState<Int>,
    updateInfo: MutableState<UpdateInfo?>,
    showUpdate: MutableState<Boolean>
) {
    when (val s = screen.value) {
        is Screen.Login -> LoginScreen(onLoggedIn = { token, username -> screen.value = Screen.Home(token, username) })
        is Screen.Home -> HomeScreen(
            s.token, s.username, wallpaperIndex.value,
            onWallpaperChanged = {
                SettingsStore.saveWallpaperIndex(context, it)
                wallpaperIndex.value = it
            },
            onUpdateFound = {
                updateInfo.value = it
                showUpdate.value = true
            },
            onLogout = {
                AuthStore.clear(context)
                screen.value = Screen.Login
            }
        )
    }
}
