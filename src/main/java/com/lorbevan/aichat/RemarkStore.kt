/*
 * Keeps user remarks in a StateFlow map keyed by user id. load replaces the whole map from a
 * server list. set and clear change the local map only after the server call succeeds, and return
 * the ApiResult either way.
 */
package com.lorbevan.aichat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 备注名：按用户 id 保存，与服务器同步。 */
object RemarkStore {
    private val _state = MutableStateFlow<Map<Long, String>>(emptyMap())
    val state: StateFlow<Map<Long, String>> = _state.asStateFlow()

    fun load(remarks: List<Remark>) {
        // If a targetId repeats, the last remark in the list wins.
        _state.value = remarks.associate { it.targetId to it.remark }
    }

    suspend fun set(token: String, userId: Long, remark: String): ApiResult<Unit> {
        val r = Api.setRemark(token, userId, remark)
        if (r is ApiResult.Success) _state.value = _state.value + (userId to remark)
        return r
    }

    /** 服务器上空备注即删除 */
    suspend fun clear(token: String, userId: Long): ApiResult<Unit> {
        val r = Api.setRemark(token, userId, "")
        if (r is ApiResult.Success) _state.value = _state.value - userId
        return r
    }
}
