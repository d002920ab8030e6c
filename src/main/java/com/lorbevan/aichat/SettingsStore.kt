/*
 * Stores the chosen wallpaper index in private SharedPreferences.
 */
package com.lorbevan.aichat

import android.content.Context

/** 本地设置：当前壁纸序号（-1 表示纯白，无壁纸）。 */
object SettingsStore {
    private const val PREFS = "touhou_aichat_settings"
    private const val KEY_WALLPAPER = "wallpaper_index"

    /**
     * With nothing stored this returns 0, the first wallpaper. The save below uses apply, which
     * writes in the background.
     */
    fun loadWallpaperIndex(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_WALLPAPER, 0)

    fun saveWallpaperIndex(ctx: Context, index: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_WALLPAPER, index).apply()
    }
}
