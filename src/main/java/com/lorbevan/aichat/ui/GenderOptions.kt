/*
 * Gender dropdown entries that write straight into caller-owned state, plus a save button label
 * that follows a saving flag.
 */
package com.lorbevan.aichat.ui

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 性别下拉菜单的选项，选中后收起菜单。 */
@Composable
fun GenderOptions(gender: MutableState<String>, expanded: MutableState<Boolean>) {
    // Each click stores the choice and sets expanded to false, so the caller's menu closes on
    // selection.
    listOf("男", "女", "保密").forEach { g ->
        DropdownMenuItem(
            text = { Text(g) },
            onClick = {
                gender.value = g
                expanded.value = false
            }
        )
    }
}

/** 保存按钮的文字，保存中显示“保存中...”。 */
@Composable
fun SaveButtonContent(saving: Boolean) {
    Text(if (saving) "保存中..." else "保存")
}
