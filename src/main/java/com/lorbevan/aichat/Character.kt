/*
 * Value record pairing Chinese and English names with an Int drawable resource id, compared by
 * value.
 */
package com.lorbevan.aichat

data class Character(
    val chineseName: String,
    val englishName: String,
    val drawableRes: Int
)
