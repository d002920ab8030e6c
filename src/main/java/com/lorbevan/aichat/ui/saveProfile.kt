/*
 * Saves the profile edit form. It sends every field in one update request, reloads the user's info
 * on success, and reports the outcome through the screen's state holders: it closes the editor,
 * sets the error text and clears the saving flag.
 */
package com.lorbevan.aichat.ui

import androidx.compose.runtime.MutableState
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.MeInfo

/**
 * 保存资料：成功后把重新拉取的个人信息交给 onProfileUpdated 并关闭编辑页；失败时显示错误。
 * 无论成功与否都结束 saving。
 */
internal suspend fun saveProfile(
    token: String,
    onProfileUpdated: (MeInfo?) -> Unit,
    nickname: MutableState<String>,
    avatarBase64: MutableState<String>,
    signature: MutableState<String>,
    gender: MutableState<String>,
    company: MutableState<String>,
    address: MutableState<String>,
    showEdit: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // Each field's value is read once, here, so edits made while the request is in flight are not
    // sent. The branches below rely on r being smart-cast.
    when (val r = Api.updateProfile(token, nickname.value, avatarBase64.value, signature.value, gender.value, company.value, address.value)) {
        is ApiResult.Success -> {
            // 拉取失败时保留原来的资料，不用 null 覆盖
            val me = Api.getMe(token)
            if (me is ApiResult.Success) onProfileUpdated(me.data)
            // The editor closes even when the reload failed, because the update itself succeeded.
            showEdit.value = false
        }
        is ApiResult.Error -> error.value = r.message
    }
    saving.value = false
}
