/*
 * Wraps every call the app makes to its backend in suspend functions that return an ApiResult
 * instead of throwing. Each public function builds a JSON body or a query path and sends it
 * through postJson, getJson or deleteJson, which switch to Dispatchers.IO and then call execute.
 * It then reads the "ok" flag of the parsed reply to choose Success or Error, falling back to a
 * fixed message when the reply has no "error" text. The shared OkHttpClient and the mutable
 * baseUrl are read on every request, so changing baseUrl redirects all later calls. A few
 * composite calls send something and then fetch the thread again to return the stored message, and
 * only the two update downloads read raw bytes outside execute.
 */
package com.lorbevan.aichat

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Being a Kotlin object, this holds a single client and a single baseUrl for the whole process,
 * shared by every screen that calls it.
 */
object Api {
  // 后端地址，可在运行时覆盖（baseUrl）
  var baseUrl: String = "http://203.0.113.10:3000"

  /**
   * Every POST body goes out with this JSON content type, including the empty body sent by
   * toggleLike.
   */
  internal val jsonType = "application/json; charset=utf-8".toMediaType()
  /**
   * One client lets OkHttp reuse pooled connections across calls. A connection attempt longer than
   * 10 seconds, or a read that stalls longer than 20 seconds, raises an IOException, which execute
   * turns into an "error" reply.
   */
  internal val client = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

  /**
   * Form-style UTF-8 percent-encoding for free text placed in a query string, so "a b&c" becomes
   * "a+b%26c". Numeric parameters are inserted into paths unencoded.
   */
  private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")

  // 连不上服务器时和业务错误一样返回 error，不让异常打断调用方
  internal fun execute(request: Request): JSONObject = try {
    // The HTTP status is not checked, so the JSON body of a 4xx or 5xx reply reaches callers just
    // like a 200 reply. A missing body becomes "{}", which has no "ok" and therefore reads as
    // failure. The use block closes the response on every path.
    client.newCall(request).execute().use { resp ->
      val text = resp.body?.string() ?: "{}"
      // A body that is not a JSON object, such as an HTML error page, becomes an "error" holding
      // its first 100 characters. Only IOException is caught outside, so other exceptions from the
      // call still propagate.
      try { JSONObject(text) }
      catch (_: Exception) { JSONObject().put("error", "响应解析失败: " + text.take(100)) }
    }
  } catch (e: java.io.IOException) { JSONObject().put("error", "网络错误: " + e.message) }

  /**
   * Blocking I/O runs on Dispatchers.IO, so callers may invoke this from the main thread. The
   * Authorization header is added only for a non-empty token, which means null and "" both send an
   * unauthenticated request.
   */
  private suspend fun postJson(path: String, body: JSONObject, token: String? = null): JSONObject =
    withContext(Dispatchers.IO) {
      // The URL is baseUrl minus trailing slashes plus path: a base ending in "/" plus "/api/chat"
      // yields a single slash between them.
      val req = Request.Builder()
        .url(baseUrl.trimEnd('/') + path)
        .post(body.toString().toRequestBody(jsonType))
        .apply { if (!token.isNullOrEmpty()) header("Authorization", "Bearer $token") }
        .build()
      execute(req)
    }

  /**
   * Same as postJson but sends a GET with no body. Query parameters must already be in the path.
   */
  private suspend fun getJson(path: String, token: String? = null): JSONObject =
    withContext(Dispatchers.IO) {
      val req = Request.Builder()
        .url(baseUrl.trimEnd('/') + path)
        .get()
        .apply { if (!token.isNullOrEmpty()) header("Authorization", "Bearer $token") }
        .build()
      execute(req)
    }

  /**
   * Same as postJson but sends a DELETE. The resource id travels in the path.
   */
  private suspend fun deleteJson(path: String, token: String? = null): JSONObject =
    withContext(Dispatchers.IO) {
      val req = Request.Builder()
        .url(baseUrl.trimEnd('/') + path)
        .delete()
        .apply { if (!token.isNullOrEmpty()) header("Authorization", "Bearer $token") }
        .build()
      execute(req)
    }

  // ── auth ─────────────────────────────────────────────────
  suspend fun sendCode(email: String): ApiResult<Unit> {
    // optBoolean defaults to false, so any reply without "ok": true, including a network-error
    // object, becomes an Error.
    val r = postJson("/api/auth/send-code", JSONObject().put("email", email))
    return if (r.optBoolean("ok")) ApiResult.Success(Unit)
    else ApiResult.Error(r.optString("error", "验证码发送失败"))
  }

  /**
   * Posts all four fields without a token. Success carries no data, so a separate login is needed
   * to obtain a token.
   */
  suspend fun register(username: String, password: String, email: String, code: String): ApiResult<Unit> {
    val body = JSONObject()
      .put("username", username)
      .put("password", password)
      .put("email", email)
      .put("code", code)
    val r = postJson("/api/auth/register", body)
    return if (r.optBoolean("ok")) ApiResult.Success(Unit)
    else ApiResult.Error(r.optString("error", "注册失败"))
  }

  suspend fun login(account: String, password: String): ApiResult<LoginResult> {
    val body = JSONObject()
      .put("account", account)
      .put("password", password)
    val r = postJson("/api/auth/login", body)
    // Fields the reply lacks become empty strings, so an "ok" reply without a token still yields
    // Success with token "". isAdmin is false unless the server sends true.
    return if (r.optBoolean("ok")) {
      ApiResult.Success(
        LoginResult(
          token = r.optString("token"),
          username = r.optString("username"),
          email = r.optString("email"),
          isAdmin = r.optBoolean("is_admin", false)
        )
      )
    } else {
      ApiResult.Error(r.optString("error", "登录失败"))
    }
  }

  // ── chat ─────────────────────────────────────────────────
  suspend fun fetchCharacters(): ApiResult<List<CharacterInfo>> {
    // No token is sent, so this list is requested anonymously.
    val r = getJson("/api/characters")
    return if (r.optBoolean("ok")) {
      // A successful reply with no "characters" array yields an empty list rather than an Error.
      val arr = r.optJSONArray("characters") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        // A character without "type" is treated as "official". Every other missing field becomes
        // "".
        CharacterInfo(o.optString("name"), o.optString("type", "official"), o.optString("species"), o.optString("job"), o.optString("ability"), o.optString("avatar"))
      })
    } else ApiResult.Error(r.optString("error", "获取角色失败"))
  }

  suspend fun fetchConversations(token: String): ApiResult<List<ConversationInfo>> {
    // Each entry summarizes one persona thread by its latest message, whose id, role and content
    // fields fill the last* properties.
    val r = getJson("/api/conversations", token)
    return if (r.optBoolean("ok")) {
      val arr = r.optJSONArray("conversations") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        ConversationInfo(
          persona = o.optString("persona"),
          lastMessageId = o.optLong("id"),
          lastRole = o.optString("role"),
          lastContentType = o.optString("content_type"),
          lastContent = o.optString("content"),
          lastTime = o.optString("created_at")
        )
      })
    } else ApiResult.Error(r.optString("error", "获取会话失败"))
  }

  suspend fun fetchAnnouncements(): ApiResult<List<Announcement>> {
    val r = getJson("/api/announcements")
    return if (r.optBoolean("ok")) {
      val arr = r.optJSONArray("announcements") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        Announcement(o.optString("title"), o.optString("content"), o.optString("date"))
      })
    } else ApiResult.Error(r.optString("error", "获取公告失败"))
  }

  suspend fun fetchMessages(token: String, persona: String, after: Long? = null): ApiResult<List<Message>> {
    // "after" is appended only when non-null. For persona "Ann B" and after 42 the path is
    // "/api/messages?persona=Ann+B&after=42", and with after null the full thread is requested.
    val path = "/api/messages?persona=" + encode(persona) +
      (if (after != null) "&after=$after" else "")
    val r = getJson(path, token)
    return if (r.optBoolean("ok")) {
      val arr = r.optJSONArray("messages") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        // A message without "content_type" is treated as "text". A missing id becomes 0.
        Message(o.optLong("id"), o.optString("role"), o.optString("content_type", "text"), o.optString("content"), o.optString("created_at"))
      })
    } else ApiResult.Error(r.optString("error", "获取消息失败"))
  }

  suspend fun sendChat(token: String, persona: String, message: String): ApiResult<String> {
    val body = JSONObject().put("persona", persona).put("message", message)
    val r = postJson("/api/chat", body, token)
    // A successful reply without "reply" gives Success with an empty string.
    return if (r.optBoolean("ok")) ApiResult.Success(r.optString("reply", ""))
    else ApiResult.Error(r.optString("error", "发送失败"))
  }

  suspend fun sendChatImage(token: String, persona: String, image: String): ApiResult<String> {
    // image is expected to be the Base64 text built by uploadImage.
    val body = JSONObject().put("persona", persona).put("image", image)
    val r = postJson("/api/chat/image", body, token)
    return if (r.optBoolean("ok")) ApiResult.Success(r.optString("reply", ""))
    else ApiResult.Error(r.optString("error", "发送图片失败"))
  }

  // 发送文字消息，成功后取回整段会话（含角色的回复）
  suspend fun sendMessage(token: String, persona: String, text: String, lastId: Long?): ApiResult<List<Message>> =
    when (val r = sendChat(token, persona, text)) {
      is ApiResult.Success -> fetchMessages(token, persona, null)
      is ApiResult.Error -> r
    }

  // 读取选中的图片发给角色，返回自己这条图片消息；角色的回复由下一次轮询取回
  suspend fun uploadImage(token: String, persona: String, context: Context, uri: Uri, lastId: Long?): ApiResult<Message> {
    // The whole image is read into memory on the IO dispatcher. A null stream or any exception
    // from the resolver, such as a missing file or permission, becomes null, and the elvis then
    // returns the read error.
    val bytes = withContext(Dispatchers.IO) {
      runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    } ?: return ApiResult.Error("读取图片失败")
    // NO_WRAP keeps the Base64 text free of line breaks, so it travels as one JSON string value.
    val sent = sendChatImage(token, persona, Base64.encodeToString(bytes, Base64.NO_WRAP))
    if (sent is ApiResult.Error) return sent
    // lastId is passed as "after", so only messages newer than it are fetched. The newest user
    // image among them is returned, and if none comes back the result is Error even though
    // sendChatImage already succeeded.
    return when (val r = fetchMessages(token, persona, lastId)) {
      is ApiResult.Success -> r.data.lastOrNull { it.role == "user" && it.contentType == "image" }
        ?.let { ApiResult.Success(it) } ?: ApiResult.Error("发送图片失败")
      is ApiResult.Error -> r
    }
  }

  suspend fun fetchAgents(token: String): ApiResult<List<AgentInfo>> {
    val r = getJson("/api/agents", token)
    return if (r.optBoolean("ok")) {
      val arr = r.optJSONArray("agents") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        // Missing fields become 0 or "", matching the other list mappers.
        AgentInfo(o.optLong("id"), o.optString("name"), o.optString("persona"), o.optString("avatar"), o.optString("created_at"))
      })
    } else ApiResult.Error(r.optString("error", "获取自建角色失败"))
  }

  /**
   * The avatar key is omitted when avatar is null or empty. Success carries the new "id", or 0 if
   * the reply lacks it.
   */
  suspend fun createAgent(token: String, name: String, persona: String, avatar: String?): ApiResult<Long> {
    val body = JSONObject().put("name", name).put("persona", persona)
    if (!avatar.isNullOrEmpty()) body.put("avatar", avatar)
    val r = postJson("/api/agents", body, token)
    return if (r.optBoolean("ok")) ApiResult.Success(r.optLong("id")) else ApiResult.Error(r.optString("error", "创建失败"))
  }

  suspend fun deleteAgent(token: String, id: Long): ApiResult<Unit> {
    // The id is placed directly in the path, for example "/api/agents/7".
    val r = deleteJson("/api/agents/$id", token)
    return if (r.optBoolean("ok")) ApiResult.Success(Unit) else ApiResult.Error(r.optString("error", "删除失败"))
  }

  // ── moments ──────────────────────────────────────────────
  suspend fun searchUsers(token: String, q: String): ApiResult<List<UserInfo>> {
    // The query is encoded, so an empty q sends "q=" and "a b" sends "q=a+b".
    val r = getJson("/api/users?q=" + encode(q), token)
    return if (r.optBoolean("ok")) {
      val arr = r.optJSONArray("users") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        UserInfo(o.optLong("id"), o.optString("username"), o.optString("nickname"), o.optString("avatar"))
      })
    } else ApiResult.Error(r.optString("error", "搜索用户失败"))
  }

  suspend fun fetchUserProfile(token: String, userId: Long): ApiResult<UserProfile> {
    val r = getJson("/api/user/$userId", token)
    return if (r.optBoolean("ok")) {
      // A successful reply without a "user" object yields a profile with id 0 and empty strings
      // instead of an Error.
      val o = r.optJSONObject("user") ?: JSONObject()
      ApiResult.Success(UserProfile(o.optLong("id"), o.optString("username"), o.optString("nickname"), o.optString("avatar"), o.optString("signature"), o.optString("gender"), o.optString("company"), o.optString("address"), o.optString("ip_location")))
    } else ApiResult.Error(r.optString("error", "获取用户信息失败"))
  }

  suspend fun createPost(token: String, content: String, images: List<String>? = null, pollQuestion: String? = null, pollOptions: List<String>? = null): ApiResult<Long> {
    val body = JSONObject().put("content", content)
    // The "images" key is sent only when the list has at least one entry, so null and an empty
    // list produce the same body.
    if (!images.isNullOrEmpty()) {
      val arr = JSONArray()
      for (img in images) arr.put(img)
      body.put("images", arr)
    }
    // Poll options are sent only together with a non-blank question. Options passed with a null or
    // "  " question are dropped, and a question with no options is sent alone.
    if (!pollQuestion.isNullOrBlank()) {
      body.put("poll_question", pollQuestion)
      if (!pollOptions.isNullOrEmpty()) {
        val po = JSONArray(); for (s in pollOptions) po.put(s)
        body.put("poll_options", po)
      }
    }
    val r = postJson("/api/posts", body, token)
    return if (r.optBoolean("ok")) ApiResult.Success(r.optLong("id")) else ApiResult.Error(r.optString("error", "发布失败"))
  }

  suspend fun fetchPosts(token: String, userId: Long): ApiResult<List<Post>> {
    val r = getJson("/api/posts?user_id=$userId", token)
    return if (r.optBoolean("ok")) {
      val arr = r.optJSONArray("posts") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        // This endpoint's posts carry no author name fields, so username, nickname and avatar are
        // filled with "". my_vote is -1 when absent, and a missing poll becomes "" with empty
        // lists.
        Post(o.optLong("id"), o.optLong("author_id"), "", "", "", o.optString("content"), o.optString("created_at"), o.optInt("like_count"), o.optInt("comment_count"), o.optBoolean("liked", false), jsonStringArray(o.optJSONArray("images")), o.optString("poll_question"), jsonStringArray(o.optJSONArray("poll_options")), jsonIntArray(o.optJSONArray("poll_votes")), o.optInt("my_vote", -1))
      })
    } else ApiResult.Error(r.optString("error", "获取动态失败"))
  }

  suspend fun fetchFeed(token: String): ApiResult<List<Post>> {
    // Same mapping as fetchPosts, but this endpoint also supplies the author_username,
    // author_nickname and author_avatar fields.
    val r = getJson("/api/posts/feed", token)
    return if (r.optBoolean("ok")) {
      val arr = r.optJSONArray("posts") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        Post(o.optLong("id"), o.optLong("author_id"), o.optString("author_username"), o.optString("author_nickname"), o.optString("author_avatar"),
          o.optString("content"), o.optString("created_at"), o.optInt("like_count"), o.optInt("comment_count"), o.optBoolean("liked", false),
          jsonStringArray(o.optJSONArray("images")), o.optString("poll_question"),
          jsonStringArray(o.optJSONArray("poll_options")), jsonIntArray(o.optJSONArray("poll_votes")), o.optInt("my_vote", -1))
      })
    } else ApiResult.Error(r.optString("error", "获取动态失败"))
  }

  suspend fun deletePost(token: String, postId: Long): ApiResult<Unit> {
    // The post id goes in the path, and Success carries nothing.
    val r = deleteJson("/api/posts/$postId", token)
    return if (r.optBoolean("ok")) ApiResult.Success(Unit) else ApiResult.Error(r.optString("error", "删除失败"))
  }

  suspend fun toggleLike(token: String, postId: Long): ApiResult<Boolean> {
    // An empty JSON object is posted. Success carries the liked state reported by the server after
    // the toggle, or false if the reply omits it.
    val r = postJson("/api/posts/$postId/like", JSONObject(), token)
    return if (r.optBoolean("ok")) ApiResult.Success(r.optBoolean("liked", false))
    else ApiResult.Error(r.optString("error", "点赞失败"))
  }

  suspend fun addComment(token: String, postId: Long, content: String): ApiResult<Unit> {
    val body = JSONObject().put("content", content)
    val r = postJson("/api/posts/$postId/comment", body, token)
    return if (r.optBoolean("ok")) ApiResult.Success(Unit) else ApiResult.Error(r.optString("error", "评论失败"))
  }

  suspend fun fetchComments(token: String, postId: Long): ApiResult<List<PostComment>> {
    // Comment author fields come from the reply keys username, nickname and avatar, and missing
    // ones become "".
    val r = getJson("/api/posts/$postId/comments", token)
    return if (r.optBoolean("ok")) {
      val arr = r.optJSONArray("comments") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        PostComment(o.optLong("id"), o.optLong("author_id"), o.optString("username"), o.optString("nickname"), o.optString("avatar"), o.optString("content"), o.optString("created_at"))
      })
    } else ApiResult.Error(r.optString("error", "获取评论失败"))
  }

  suspend fun votePost(token: String, postId: Long, optionIndex: Int): ApiResult<Unit> {
    // The index is sent as given, with no check against the post's option count.
    val body = JSONObject().put("option_index", optionIndex)
    val r = postJson("/api/posts/$postId/vote", body, token)
    return if (r.optBoolean("ok")) ApiResult.Success(Unit) else ApiResult.Error(r.optString("error", "投票失败"))
  }

  /**
   * A null array gives an empty list. Elements are read with optString, so a non-string becomes
   * its text form.
   */
  private fun jsonStringArray(arr: JSONArray?): List<String> = if (arr == null) emptyList() else List(arr.length()) { arr.optString(it) }
  /**
   * Elements are read with optInt, so a value that cannot be read as a number becomes 0, and null
   * gives an empty list.
   */
  private fun jsonIntArray(arr: JSONArray?): List<Int> = if (arr == null) emptyList() else List(arr.length()) { arr.optInt(it) }

  // ── calls ────────────────────────────────────────────────
  suspend fun startCall(token: String, toUserId: Long): ApiResult<Long> {
    // Success carries "call_id", which is 0 if the reply lacks it.
    val r = postJson("/api/call/start", JSONObject().put("to_user_id", toUserId), token)
    return if (r.optBoolean("ok")) ApiResult.Success(r.optLong("call_id"))
    else ApiResult.Error(r.optString("error", "发起通话失败"))
  }

  suspend fun fetchIncomingCall(token: String): ApiResult<IncomingCall?> {
    val r = getJson("/api/call/incoming", token)
    // An "ok" reply without a "call" object gives Success(null). That keeps "no incoming call"
    // apart from an Error caused by network or server failure.
    return if (r.optBoolean("ok")) {
      val c = r.optJSONObject("call")
      if (c == null) ApiResult.Success(null)
      else ApiResult.Success(IncomingCall(c.optLong("call_id"), c.optLong("caller_id"),
        c.optString("username"), c.optString("nickname"), c.optString("avatar")))
    } else ApiResult.Error(r.optString("error", "获取来电失败"))
  }

  suspend fun respondCall(token: String, callId: Long, action: String): ApiResult<Unit> {
    // action is forwarded as-is; its accepted values are decided by the server.
    val r = postJson("/api/call/respond", JSONObject().put("call_id", callId).put("action", action), token)
    return if (r.optBoolean("ok")) ApiResult.Success(Unit) else ApiResult.Error(r.optString("error", "操作失败"))
  }

  suspend fun sendCallSignal(token: String, callId: Long, type: String, data: String): ApiResult<Unit> {
    // type and data are opaque strings here and are stored for the peer to fetch through
    // fetchCallSignals.
    val r = postJson("/api/call/signal", JSONObject().put("call_id", callId).put("type", type).put("data", data), token)
    return if (r.optBoolean("ok")) ApiResult.Success(Unit) else ApiResult.Error(r.optString("error", "信令发送失败"))
  }

  suspend fun fetchCallSignals(token: String, callId: Long, after: Long): ApiResult<List<CallSignal>> {
    // Both values go into the query unencoded. Each returned signal carries its id, so a poller
    // can move "after" forward between calls.
    val r = getJson("/api/call/signals?call_id=$callId&after=$after", token)
    return if (r.optBoolean("ok")) {
      val arr = r.optJSONArray("signals") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        CallSignal(o.optLong("id"), o.optLong("from_id"), o.optString("type"), o.optString("data"))
      })
    } else ApiResult.Error(r.optString("error", "获取信令失败"))
  }

  suspend fun fetchCallStatus(token: String, callId: Long): ApiResult<String> {
    val r = getJson("/api/call/status/$callId", token)
    // Success carries the status string, or "" if the reply lacks it.
    return if (r.optBoolean("ok")) ApiResult.Success(r.optString("status")) else ApiResult.Error(r.optString("error", "获取状态失败"))
  }

  suspend fun endCall(token: String, callId: Long): ApiResult<Unit> {
    // The call id is posted in the body, unlike fetchCallStatus, which puts it in the path.
    val r = postJson("/api/call/end", JSONObject().put("call_id", callId), token)
    return if (r.optBoolean("ok")) ApiResult.Success(Unit) else ApiResult.Error(r.optString("error", "挂断失败"))
  }

  // ── dm notifications ─────────────────────────────────────
  suspend fun fetchUnreadDm(token: String, after: Long): ApiResult<List<UnreadDm>> {
    // "after" is a cursor sent on every call. Each returned message carries its id for the next
    // poll.
    val r = getJson("/api/dm/unread?after=$after", token)
    return if (r.optBoolean("ok")) {
      val arr = r.optJSONArray("messages") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        UnreadDm(o.optLong("id"), o.optLong("sender_id"), o.optString("username"), o.optString("nickname"), o.optString("avatar"), o.optString("content_type"), o.optString("content"), o.optString("created_at"))
      })
    } else ApiResult.Error(r.optString("error", "获取私信失败"))
  }

  // ── remarks ──────────────────────────────────────────────
  suspend fun setRemark(token: String, targetId: Long, remark: String): ApiResult<Unit> {
    // The remark text is posted as given, including an empty string.
    val r = postJson("/api/remark", JSONObject().put("target_id", targetId).put("remark", remark), token)
    return if (r.optBoolean("ok")) ApiResult.Success(Unit) else ApiResult.Error(r.optString("error", "设置备注失败"))
  }

  suspend fun fetchRemarks(token: String): ApiResult<List<Remark>> {
    val r = getJson("/api/remarks", token)
    return if (r.optBoolean("ok")) {
      val arr = r.optJSONArray("remarks") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        // Each remark pairs a target user id with its text, and a missing id becomes 0.
        Remark(o.optLong("target_id"), o.optString("remark"))
      })
    } else ApiResult.Error(r.optString("error", "获取备注失败"))
  }

  suspend fun sendDm(token: String, toUserId: Long, message: String): ApiResult<Unit> {
    // Success carries nothing, so sendDmMessage fetches the thread again to obtain the stored
    // message.
    val r = postJson("/api/dm", JSONObject().put("to_user_id", toUserId).put("message", message), token)
    return if (r.optBoolean("ok")) ApiResult.Success(Unit) else ApiResult.Error(r.optString("error", "发送失败"))
  }

  suspend fun sendDmImage(token: String, toUserId: Long, image: String): ApiResult<Unit> {
    // image is expected to be Base64 text, as with sendChatImage.
    val r = postJson("/api/dm/image", JSONObject().put("to_user_id", toUserId).put("image", image), token)
    return if (r.optBoolean("ok")) ApiResult.Success(Unit) else ApiResult.Error(r.optString("error", "发送失败"))
  }

  // 发送私信（type 为 "text" 或 "image"），返回服务器保存的这条消息
  suspend fun sendDmMessage(token: String, peerId: Long, content: String, type: String): ApiResult<DmMessage> {
    // Only the exact type "image" uses the image endpoint; any other value is sent as a text
    // message.
    val sent = if (type == "image") sendDmImage(token, peerId, content) else sendDm(token, peerId, content)
    if (sent is ApiResult.Error) return sent
    // The whole thread is refetched with after null, and the result is the newest message to
    // peerId with the same type and identical content. For images this compares the full Base64
    // text, and after sending the same text twice the newest match is returned.
    return when (val r = fetchDmMessages(token, peerId, null)) {
      is ApiResult.Success -> r.data.lastOrNull { it.receiverId == peerId && it.contentType == type && it.content == content }
        ?.let { ApiResult.Success(it) } ?: ApiResult.Error("发送失败")
      is ApiResult.Error -> r
    }
  }

  suspend fun fetchDmConversations(token: String): ApiResult<List<DmConversation>> {
    val r = getJson("/api/dm/conversations", token)
    return if (r.optBoolean("ok")) {
      // Each entry describes a peer user and the latest message exchanged with them.
      val arr = r.optJSONArray("conversations") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        DmConversation(
          userId = o.optLong("user_id"),
          username = o.optString("username"),
          nickname = o.optString("nickname"),
          avatar = o.optString("avatar"),
          lastContent = o.optString("last_content"),
          lastContentType = o.optString("last_content_type"),
          lastTime = o.optString("last_time")
        )
      })
    } else ApiResult.Error(r.optString("error", "获取私信会话失败"))
  }

  suspend fun fetchDmMessages(token: String, withUserId: Long, after: Long? = null): ApiResult<List<DmMessage>> {
    // The peer id and cursor are numbers and go in unencoded, for example
    // "/api/dm/messages?with=5&after=20".
    val path = "/api/dm/messages?with=$withUserId" + (if (after != null) "&after=$after" else "")
    val r = getJson(path, token)
    return if (r.optBoolean("ok")) {
      val arr = r.optJSONArray("messages") ?: JSONArray()
      ApiResult.Success(List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        // A message without "content_type" is treated as "text". Sender and receiver ids let
        // callers tell which side wrote it.
        DmMessage(o.optLong("id"), o.optLong("sender_id"), o.optLong("receiver_id"), o.optString("content_type", "text"), o.optString("content"), o.optString("created_at"))
      })
    } else ApiResult.Error(r.optString("error", "获取私信消息失败"))
  }

  // ── me / profile ─────────────────────────────────────────
  suspend fun getMe(token: String): ApiResult<MeInfo> {
    // Profile fields are read from the top level of the reply, not from a nested object. Counts
    // default to 0 and isAdmin to false.
    val r = getJson("/api/me", token)
    return if (r.optBoolean("ok")) ApiResult.Success(
      MeInfo(r.optLong("id"), r.optString("username"), r.optString("email"), r.optString("persona"),
             r.optString("nickname"), r.optString("avatar"), r.optBoolean("is_admin", false),
             r.optInt("message_count"), r.optInt("message_limit"),
             r.optString("signature"), r.optString("gender"),
             r.optString("company"), r.optString("address"),
             r.optString("ip_location"))
    ) else ApiResult.Error(r.optString("error", "获取个人信息失败"))
  }

  /**
   * Null arguments are left out of the body, while an empty string is sent for every field except
   * avatar, which is also omitted when empty.
   */
  suspend fun updateProfile(token: String, nickname: String?, avatar: String?, signature: String? = null, gender: String? = null, company: String? = null, address: String? = null): ApiResult<Unit> {
    val body = JSONObject()
    if (nickname != null) body.put("nickname", nickname)
    if (!avatar.isNullOrEmpty()) body.put("avatar", avatar)
    if (signature != null) body.put("signature", signature)
    if (gender != null) body.put("gender", gender)
    if (company != null) body.put("company", company)
    if (address != null) body.put("address", address)
    val r = postJson("/api/me/profile", body, token)
    return if (r.optBoolean("ok")) ApiResult.Success(Unit) else ApiResult.Error(r.optString("error", "保存失败"))
  }

  // ── update ───────────────────────────────────────────────
  suspend fun checkUpdate(): ApiResult<UpdateInfo> {
    // No token is sent. size is read as a Long and sha256 is returned as text for the caller to
    // compare.
    val r = getJson("/api/update/latest")
    return if (r.optBoolean("ok")) ApiResult.Success(
      UpdateInfo(r.optInt("version_code"), r.optString("version_name"),
                 r.optString("file"), r.optLong("size"),
                 r.optString("sha256"), r.optString("note"))
    ) else ApiResult.Error(r.optString("error", "检查更新失败"))
  }

  /**
   * This bypasses execute. It checks the HTTP status itself and buffers the whole file in memory,
   * and an IOException from the call is thrown rather than returned as an Error.
   */
  suspend fun downloadUpdate(): ApiResult<ByteArray> = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(baseUrl.trimEnd('/') + "/api/update/download").get().build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) return@use ApiResult.Error("下载失败: HTTP ${resp.code}")
      resp.body?.bytes()?.let { ApiResult.Success(it) }
        ?: ApiResult.Error("下载内容为空")
    }
  }

  // 流式下载，回调已下载的字节数；失败时抛异常
  suspend fun downloadUpdateStreaming(onProgress: (downloaded: Long) -> Unit): ByteArray =
    withContext(Dispatchers.IO) {
      // Non-2xx statuses and a missing body are thrown as exceptions, as are network failures, so
      // the caller must catch.
      val req = Request.Builder().url(baseUrl.trimEnd('/') + "/api/update/download").get().build()
      client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw Exception("下载失败: HTTP ${resp.code}")
        val body = resp.body ?: throw Exception("下载内容为空")
        // Data is copied in chunks of up to 8192 bytes. onProgress runs on the IO thread after
        // every chunk with the running total, so a 20000-byte file with full reads reports 8192,
        // 16384 and 20000.
        val buf = ByteArray(8192)
        var read: Int
        val out = java.io.ByteArrayOutputStream()
        val input = body.byteStream()
        var downloaded = 0L
        // read returns -1 only at end of stream; a short read still writes exactly the bytes it
        // received.
        while (input.read(buf).also { read = it } != -1) {
          out.write(buf, 0, read)
          downloaded += read
          onProgress(downloaded)
        }
        // The whole file is returned as one array, held entirely in memory.
        out.toByteArray()
      }
    }
}
