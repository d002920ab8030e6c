/*
 * Lists the built-in wallpaper drawables. The stored setting is an index into this list.
 */
package com.lorbevan.aichat

/** 内置壁纸，设置页按此顺序列出。 */
object Wallpapers {
    val list = listOf(
        R.drawable.wp, R.drawable.wp_1, R.drawable.wp_2,
        R.drawable.oip_c, R.drawable.oip_c_1, R.drawable.oip_c_2, R.drawable.oip_c_3, R.drawable.oip_c_4
    )
}
