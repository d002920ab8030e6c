package com.lorbevan.aichat.ui

import androidx.compose.ui.graphics.Color

// Theme.kt 颜色的小写别名，部分界面按这些名字取色。
val winTextDark: Color get() = WinTextDark
val winTextGray: Color get() = WinTextGray
val winBlue: Color get() = WinBlue
val glassWhite: Color get() = GlassWhite
val glassWhiteSoft: Color get() = GlassWhiteSoft

/** 输入框、图片占位的浅灰底色，与 WinLightGray 相同。 */
val winInputBg: Color get() = WinLightGray
