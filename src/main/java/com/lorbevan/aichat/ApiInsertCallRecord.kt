package com.lorbevan.aichat

/** 通话记录：以一条私信文字告诉对方这次通话的时长。 */
suspend fun Api.insertCallRecord(token: String, peerId: Long, seconds: Long): ApiResult<Unit> =
    sendDm(token, peerId, "语音通话 时长 " + CallManager.formatDuration(seconds.toInt()))
