/*
 * Picks the login or home flow and layers the wallpaper and update prompts over it. The screen,
 * the wallpaper index and the update state all live here and are passed to CurrentScreen as
 * MutableState, so the child's callbacks change what this function draws. One check at start can
 * fill updateInfo. While showUpdate is true, the full UpdateScreen replaces everything. After it
 * is dismissed, a DownloadBanner sits at the bottom of the current screen. Layers stack as white
 * fill, then wallpaper, then either the update page or the screen with its banner.
 */
package com.lorbevan.aichat

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.lorbevan.aichat.ui.DownloadBanner
import com.lorbevan.aichat.ui.UpdateScreen
import com.lorbevan.aichat.ui.WallpaperBackground

/** 应用的导航入口（登录 / 首页）。 */
@Composable
fun AppNavigation() {
    // Used for the AuthStore and SettingsStore reads inside remember, and passed on to
    // CurrentScreen for its saves.
    val context = LocalContext.current

    val screen = remember {
        // The token is read once per composition, so a stored token opens Home and none opens
        // Login. A missing username becomes an empty string.
        val token = AuthStore.loadToken(context)
        mutableStateOf<Screen>(
            if (token != null) Screen.Home(token, AuthStore.loadUsername(context) ?: "") else Screen.Login
        )
    }
    // Read from SettingsStore once. Later changes arrive through CurrentScreen, which saves first
    // and then sets this value, so the drawn wallpaper matches storage.
    val wallpaperIndex = remember { mutableStateOf(SettingsStore.loadWallpaperIndex(context)) }

    // 启动时检查最新版本
    val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    // Kept apart from updateInfo so the page can be hidden while the info, and with it the banner,
    // remains.
    val showUpdate = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // A null result leaves both states untouched, so no update page or banner appears. The
        // check runs once, because the effect key never changes.
        (UpdateManager.checkForUpdate() as? UpdateManager.CheckResult.Available)?.info.let { info ->
            if (info != null) {
                updateInfo.value = info
                showUpdate.value = true
            }
        }
    }

    // 背景层：覆盖整个屏幕
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        // 壁纸
        if (wallpaperIndex.value >= 0 && wallpaperIndex.value < Wallpapers.list.size) {
            // An index outside the list, such as -1, draws no wallpaper and leaves the white
            // background.
            WallpaperBackground(
                resId = Wallpapers.list[wallpaperIndex.value],
                modifier = Modifier.fillMaxSize()
            )
        }

        // 更新页面覆盖所有
        val curUpdate = updateInfo.value
        // Closing the page clears only showUpdate. updateInfo stays set, so the banner below
        // takes over.
        if (curUpdate != null && showUpdate.value) {
            // While this page shows, CurrentScreen is not composed. The screen and wallpaper state
            // survive because they are remembered here, above this branch.
            UpdateScreen(
                updateInfo = curUpdate,
                onBackground = { showUpdate.value = false }
            )
        } else {
            // Screen.Home is a data class, so a new token or username also counts as a change and
            // starts a fade.
            Crossfade(
                targetState = screen.value,
                label = "screen"
            ) { target ->
                CurrentScreen(
                    context,
                    screen,
                    wallpaperIndex,
                    updateInfo,
                    showUpdate
                )
            }

            // 小窗下载条：点击再打开完整页面
            if (curUpdate != null) {
                // This is reached only while the full page is closed, and tapping it reopens
                // the page with the same info.
                DownloadBanner(
                    onTap = { showUpdate.value = true },
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }
}
