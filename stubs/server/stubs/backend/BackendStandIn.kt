// Stand-in for the app's backend server: in-memory, for tests and the start example.
// 后端服务器的替身：数据全在内存里，供测试和启动示例使用，只监听 127.0.0.1。
// Where the real server asks a language model, this stand-in computes the reply from the
// character's name, its persona/description and the message it got (see replyText).
package stubs.backend

import com.lorbevan.aichat.UpdateCrypto
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs a loopback HTTP server on a free port, and start() must come before baseUrl. Every request
 * except the update download is parsed, routed and answered while holding one lock, so handlers
 * run one at a time over the shared in-memory maps and id counters. A business failure answers
 * status 200 with ok:false, and an unknown path answers 404. Login hands out a random hex bearer
 * token that maps to a user id. The download takes only the offered package under the lock and
 * encrypts it with a fresh IV on each request.
 */
class BackendStandIn {
    companion object {
        /** 公告数据文件，相对于仓库根目录（Maven 的工作目录）；可用系统属性 standin.announcements 覆盖。 */
        const val ANNOUNCEMENTS_FILE = "stubs/server/stubs/backend/announcements.json"
    }

    // ── public API ───────────────────────────────────────────
    /** 事件日志（send-code 的验证码写在这里）；读取时请 synchronized(log) 或 toList()。 */
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** 每个用户的聊天消息上限（/api/me 的 message_limit）。 */
    @Volatile var messageLimit: Int = 50

    /** 为 true 时下载的明文与 sha256 不符（篡改过的更新包）。 */
    @Volatile var corruptUpdate: Boolean = false

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val baseUrl: String
        get() = "http://127.0.0.1:" + (server ?: error("BackendStandIn not started")).address.port

    fun start(): BackendStandIn {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        val ex = Executors.newCachedThreadPool()
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    fun addUser(username: String, password: String, email: String = "$username@example.com", nickname: String = ""): Long =
        synchronized(lock) {
            require(users.values.none { it.username.equals(username, true) }) { "username taken: $username" }
            require(users.values.none { it.email.equals(email, true) }) { "email taken: $email" }
            newUser(username, password, email, nickname).id
        }

    /** 设置（或以 null 清除）提供的更新包。 */
    fun offerUpdate(file: File?, versionCode: Int, versionName: String, note: String) {
        val pkg = file?.let { UpdatePkg(it.name, it.readBytes(), versionCode, versionName, note) }
        synchronized(lock) { update = pkg }
    }

    // ── state (guarded by lock) ──────────────────────────────
    private val lock = Any()
    private val random = SecureRandom()
    private val seqs = HashMap<String, Long>()
    private val users = LinkedHashMap<Long, User>()
    private val tokens = HashMap<String, Long>()
    private val codes = HashMap<String, String>()          // email(lower) -> code
    private val agents = LinkedHashMap<Long, Agent>()
    private val chat = mutableListOf<ChatMsg>()
    private val posts = LinkedHashMap<Long, PostRec>()
    private val dms = mutableListOf<Dm>()
    private val remarks = HashMap<Long, LinkedHashMap<Long, String>>()  // owner -> target -> remark
    private val calls = LinkedHashMap<Long, Call>()
    private val signals = mutableListOf<Signal>()
    private var update: UpdatePkg? = null

    private class User(val id: Long, val username: String, val password: String, val email: String, var nickname: String) {
        var persona = ""
        var avatar = ""
        var isAdmin = false
        var messageCount = 0
        var signature = ""
        var gender = ""
        var company = ""
        var address = ""
        var ipLocation = "本地"
    }

    private class Official(val name: String, val species: String, val job: String, val ability: String)
    private class Agent(val id: Long, val ownerId: Long, val name: String, val persona: String, val avatar: String, val createdAt: String)
    private class ChatMsg(val id: Long, val userId: Long, val persona: String, val role: String, val contentType: String, val content: String, val createdAt: String)
    private class Comment(val id: Long, val authorId: Long, val content: String, val createdAt: String)
    private class PostRec(
        val id: Long, val authorId: Long, val content: String, val images: List<String>,
        val pollQuestion: String, val pollOptions: List<String>, val createdAt: String,
    ) {
        val likes = LinkedHashSet<Long>()
        val votes = LinkedHashMap<Long, Int>()   // user -> option index
        val comments = mutableListOf<Comment>()
    }
    private class Dm(val id: Long, val senderId: Long, val receiverId: Long, val contentType: String, val content: String, val createdAt: String)
    private class Call(val id: Long, val callerId: Long, val calleeId: Long) {
        var status = "ringing"
    }
    private class Signal(val id: Long, val callId: Long, val fromId: Long, val type: String, val data: String)
    private class UpdatePkg(val fileName: String, val bytes: ByteArray, val code: Int, val name: String, val note: String)

    private val officials = listOf(
        Official("博丽灵梦", "人类", "博丽神社的巫女", "在空中飞行程度的能力"),
        Official("魂魄妖梦", "半人半灵", "白玉楼的庭师兼剑术指导", "使用剑术程度的能力"),
        Official("露米娅", "妖怪", "宵暗的妖怪", "操纵黑暗程度的能力"),
        Official("风见幽香", "妖怪", "太阳花田的主人", "操纵花程度的能力"),
        Official("东风谷早苗", "现人神", "守矢神社的风祝", "引发奇迹程度的能力"),
    ).associateBy { it.name }

    init {
        System.getProperty("standin.update.file")?.takeIf { it.isNotBlank() }?.let { path ->
            offerUpdate(
                File(path),
                System.getProperty("standin.update.code")?.trim()?.toIntOrNull() ?: 1,
                System.getProperty("standin.update.name") ?: "",
                System.getProperty("standin.update.note") ?: "",
            )
        }
    }

    // ── HTTP plumbing ────────────────────────────────────────
    /** 业务错误：回答 ok:false 和 error。 */
    private class Fail(msg: String) : Exception(msg)

    private class Req(val method: String, val path: List<String>, val query: Map<String, String>, val bodyText: String, val user: User?) {
        val body: JSONObject by lazy {
            if (bodyText.isBlank()) JSONObject()
            else try { JSONObject(bodyText) } catch (e: JSONException) { throw Fail("请求格式错误") }
        }
        val me: User get() = user ?: throw Fail("未登录")
        fun id(i: Int): Long = path[i].toLong()
        fun q(name: String): String = query[name] ?: ""
        fun qLong(name: String): Long? = query[name]?.trim()?.toLongOrNull()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val method = ex.requestMethod.uppercase()
            val segs = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            if (method == "GET" && segs == listOf("api", "update", "download")) {
                serveDownload(ex)
                return
            }
            val query = parseQuery(ex.requestURI.rawQuery)
            val bodyText = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val auth = ex.requestHeaders.getFirst("Authorization")?.trim() ?: ""
            val token = if (auth.startsWith("Bearer ", ignoreCase = true)) auth.substring(7).trim() else ""
            val (status, json) = synchronized(lock) {
                val req = Req(method, segs, query, bodyText, tokens[token]?.let { users[it] })
                try {
                    val out = route(req)
                    if (out == null) 404 to failJson("接口不存在") else 200 to out.put("ok", true)
                } catch (f: Fail) {
                    200 to failJson(f.message ?: "失败")
                }
            }
            sendBytes(ex, status, "application/json; charset=utf-8", json.toString().toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            System.err.println("[BackendStandIn] ${e}")
            runCatching {
                sendBytes(ex, 500, "application/json; charset=utf-8", failJson("服务器错误: ${e.message}").toString().toByteArray(Charsets.UTF_8))
            }
        } finally {
            ex.close()
        }
    }

    private fun failJson(msg: String) = JSONObject().put("ok", false).put("error", msg)

    private fun sendBytes(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        val out = HashMap<String, String>()
        for (part in raw.split('&')) {
            if (part.isEmpty()) continue
            val k = part.substringBefore('=')
            val v = if ('=' in part) part.substringAfter('=') else ""
            out.putIfAbsent(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"))
        }
        return out
    }

    /** 路径模式匹配："#" 匹配一个整数段。 */
    private fun Req.at(m: String, vararg pat: String): Boolean =
        method == m && path.size == pat.size + 1 && path[0] == "api" &&
            pat.indices.all { i -> if (pat[i] == "#") path[i + 1].toLongOrNull() != null else pat[i] == path[i + 1] }

    // 返回 null 表示没有这个接口
    private fun route(r: Req): JSONObject? {
        if (r.path.firstOrNull() != "api") return null
        val open = r.path.getOrNull(1) in setOf("auth", "characters", "announcements", "update")
        if (!open && r.user == null) {
            // 未知路径也先要求登录，和真实服务器一样不泄露接口
            throw Fail("未登录")
        }
        return when {
            r.at("POST", "auth", "send-code") -> sendCode(r)
            r.at("POST", "auth", "register") -> register(r)
            r.at("POST", "auth", "login") -> login(r)
            r.at("GET", "me") -> meJson(r.me)
            r.at("POST", "me", "profile") -> updateProfile(r)
            r.at("GET", "characters") -> characters()
            r.at("GET", "announcements") -> announcements()
            r.at("GET", "conversations") -> conversations(r)
            r.at("GET", "messages") -> messages(r)
            r.at("POST", "chat") -> chatText(r)
            r.at("POST", "chat", "image") -> chatImage(r)
            r.at("GET", "agents") -> listAgents(r)
            r.at("POST", "agents") -> createAgent(r)
            r.at("DELETE", "agents", "#") -> deleteAgent(r, r.id(2))
            r.at("GET", "users") -> searchUsers(r)
            r.at("GET", "user", "#") -> userProfile(r.id(2))
            r.at("POST", "posts") -> createPost(r)
            r.at("GET", "posts") -> userPosts(r)
            r.at("GET", "posts", "feed") -> feed(r)
            r.at("DELETE", "posts", "#") -> deletePost(r, r.id(2))
            r.at("POST", "posts", "#", "like") -> like(r, r.id(2))
            r.at("POST", "posts", "#", "comment") -> comment(r, r.id(2))
            r.at("GET", "posts", "#", "comments") -> comments(r.id(2))
            r.at("POST", "posts", "#", "vote") -> vote(r, r.id(2))
            r.at("POST", "dm") -> sendDm(r, "text", "message")
            r.at("POST", "dm", "image") -> sendDm(r, "image", "image")
            r.at("GET", "dm", "messages") -> dmMessages(r)
            r.at("GET", "dm", "conversations") -> dmConversations(r)
            r.at("GET", "dm", "unread") -> dmUnread(r)
            r.at("POST", "remark") -> setRemark(r)
            r.at("GET", "remarks") -> listRemarks(r)
            r.at("POST", "call", "start") -> callStart(r)
            r.at("GET", "call", "incoming") -> callIncoming(r)
            r.at("POST", "call", "respond") -> callRespond(r)
            r.at("POST", "call", "signal") -> callSignal(r)
            r.at("GET", "call", "signals") -> callSignals(r)
            r.at("GET", "call", "status", "#") -> JSONObject().put("status", callFor(r, r.id(3)).status)
            r.at("POST", "call", "end") -> callEnd(r)
            r.at("GET", "update", "latest") -> updateLatest()
            else -> null
        }
    }

    // ── helpers ──────────────────────────────────────────────
    private fun nextId(kind: String): Long {
        val n = (seqs[kind] ?: 0L) + 1
        seqs[kind] = n
        return n
    }

    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private fun now(): String = LocalDateTime.now(ZoneOffset.UTC).format(timeFormat)

    private fun newUser(username: String, password: String, email: String, nickname: String): User {
        val u = User(nextId("user"), username, password, email, nickname)
        users[u.id] = u
        return u
    }

    private fun logLine(line: String) {
        log.add(line)
        println("[BackendStandIn] $line")
    }

    private fun JSONObject.str(name: String): String = optString(name, "").trim()

    private fun stringList(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else List(arr.length()) { arr.optString(it, "") }

    private fun userOr(id: Long): User = users[id] ?: throw Fail("用户不存在")

    private fun JSONObject.putUserBasics(u: User, idKey: String = "id"): JSONObject =
        put(idKey, u.id).put("username", u.username).put("nickname", u.nickname).put("avatar", u.avatar)

    // ── auth ─────────────────────────────────────────────────
    private fun sendCode(r: Req): JSONObject {
        val email = r.body.str("email")
        if (!Regex("[^@\\s]+@[^@\\s]+").matches(email)) throw Fail("邮箱格式不正确")
        val code = (random.nextInt(900000) + 100000).toString()
        codes[email.lowercase()] = code
        logLine("send-code $email $code")   // 真实服务器在这里发邮件
        return JSONObject()
    }

    private fun register(r: Req): JSONObject {
        val b = r.body
        val username = b.str("username")
        val password = b.optString("password", "")
        val email = b.str("email")
        val code = b.str("code")
        if (username.isEmpty() || password.isEmpty() || email.isEmpty()) throw Fail("请填写完整信息")
        if (code.isEmpty() || codes[email.lowercase()] != code) throw Fail("验证码错误")
        if (users.values.any { it.username.equals(username, true) }) throw Fail("用户名已存在")
        if (users.values.any { it.email.equals(email, true) }) throw Fail("邮箱已被注册")
        codes.remove(email.lowercase())
        newUser(username, password, email, "")
        return JSONObject()
    }

    private fun login(r: Req): JSONObject {
        val account = r.body.str("account")
        val password = r.body.optString("password", "")
        val u = users.values.firstOrNull { it.username == account || it.email.equals(account, true) }
        if (u == null || u.password != password) throw Fail("账号或密码错误")
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = u.id
        return JSONObject().put("token", token).put("username", u.username).put("email", u.email).put("is_admin", u.isAdmin)
    }

    // ── me ───────────────────────────────────────────────────
    private fun meJson(u: User): JSONObject = JSONObject()
        .put("id", u.id).put("username", u.username).put("email", u.email).put("persona", u.persona)
        .put("nickname", u.nickname).put("avatar", u.avatar).put("is_admin", u.isAdmin)
        .put("message_count", u.messageCount).put("message_limit", messageLimit)
        .put("signature", u.signature).put("gender", u.gender).put("company", u.company)
        .put("address", u.address).put("ip_location", u.ipLocation)

    private fun updateProfile(r: Req): JSONObject {
        val u = r.me
        val b = r.body
        if (b.has("nickname")) u.nickname = b.str("nickname")
        if (b.has("avatar")) u.avatar = b.optString("avatar", "")
        if (b.has("signature")) u.signature = b.optString("signature", "")
        if (b.has("gender")) u.gender = b.str("gender")
        if (b.has("company")) u.company = b.optString("company", "")
        if (b.has("address")) u.address = b.optString("address", "")
        return JSONObject()
    }

    // ── characters & chat ────────────────────────────────────
    private fun characters(): JSONObject {
        val arr = JSONArray()
        for (o in officials.values) {
            arr.put(JSONObject().put("name", o.name).put("type", "official").put("species", o.species)
                .put("job", o.job).put("ability", o.ability).put("avatar", ""))
        }
        for (a in agents.values) {
            arr.put(JSONObject().put("name", a.name).put("type", "custom").put("species", "")
                .put("job", "").put("ability", "").put("avatar", a.avatar))
        }
        return JSONObject().put("characters", arr)
    }

    private fun announcements(): JSONObject {
        val file = announcementsFile() ?: throw Fail("公告读取失败")
        // 文件是 {"_comment": ..., "announcements": [...]}，也接受纯数组
        val text = file.readText(Charsets.UTF_8).trim()
        val src = if (text.startsWith("[")) JSONArray(text) else JSONObject(text).optJSONArray("announcements") ?: JSONArray()
        val arr = JSONArray()
        for (i in 0 until src.length()) {
            val o = src.getJSONObject(i)
            arr.put(JSONObject().put("title", o.optString("title")).put("content", o.optString("content")).put("date", o.optString("date")))
        }
        return JSONObject().put("announcements", arr)
    }

    /** 先看系统属性，再从工作目录和本类所在目录逐级向上找 ANNOUNCEMENTS_FILE。 */
    private fun announcementsFile(): File? {
        System.getProperty("standin.announcements")?.let { return File(it).takeIf { f -> f.isFile } }
        val codeDir = runCatching { File(javaClass.protectionDomain.codeSource.location.toURI()) }.getOrNull()
        for (start in listOfNotNull(File("").absoluteFile, codeDir)) {
            var dir: File? = start
            while (dir != null) {
                File(dir, ANNOUNCEMENTS_FILE).takeIf { it.isFile }?.let { return it }
                dir = dir.parentFile
            }
        }
        return null
    }

    private fun msgJson(m: ChatMsg): JSONObject = JSONObject()
        .put("id", m.id).put("role", m.role).put("content_type", m.contentType)
        .put("content", m.content).put("created_at", m.createdAt)

    private fun conversations(r: Req): JSONObject {
        val last = LinkedHashMap<String, ChatMsg>()
        for (m in chat) if (m.userId == r.me.id) last[m.persona] = m
        val arr = JSONArray()
        for (m in last.values.sortedByDescending { it.id }) arr.put(msgJson(m).put("persona", m.persona))
        return JSONObject().put("conversations", arr)
    }

    private fun messages(r: Req): JSONObject {
        val persona = r.q("persona")
        val after = r.qLong("after") ?: 0L
        val arr = JSONArray()
        for (m in chat) if (m.userId == r.me.id && m.persona == persona && m.id > after) arr.put(msgJson(m))
        return JSONObject().put("messages", arr)
    }

    /** 角色的简介：官方角色取种族/职业/能力，自建角色取人设的第一行。 */
    private fun describe(name: String): String? {
        officials[name]?.let { return "我是${it.species}，${it.job}，拥有${it.ability}。" }
        val a = agents.values.firstOrNull { it.name == name } ?: return null
        return a.persona.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: "我是${a.name}。"
    }

    // 替代语言模型：由角色名、简介和收到的内容拼出回复
    private fun replyText(name: String, description: String, got: String): String = "【$name】收到：$got\n$description"

    /** 检查角色和消息额度，存下用户消息和回复，返回回复。 */
    private fun storeChat(u: User, persona: String, contentType: String, content: String, got: String): String {
        val description = describe(persona) ?: throw Fail("角色不存在")
        if (u.messageCount >= messageLimit) throw Fail("今日消息已达上限")
        u.messageCount++
        chat += ChatMsg(nextId("msg"), u.id, persona, "user", contentType, content, now())
        val reply = replyText(persona, description, got)
        chat += ChatMsg(nextId("msg"), u.id, persona, "assistant", "text", reply, now())
        return reply
    }

    private fun chatText(r: Req): JSONObject {
        val persona = r.body.str("persona")
        val message = r.body.optString("message", "")
        if (message.isBlank()) throw Fail("请输入内容")
        return JSONObject().put("reply", storeChat(r.me, persona, "text", message, message))
    }

    private fun chatImage(r: Req): JSONObject {
        val persona = r.body.str("persona")
        val image = r.body.optString("image", "")
        if (image.isBlank()) throw Fail("图片为空")
        val size = runCatching { Base64.getMimeDecoder().decode(image).size }.getOrDefault(0)
        return JSONObject().put("reply", storeChat(r.me, persona, "image", image, "一张图片（${size} 字节）"))
    }

    private fun listAgents(r: Req): JSONObject {
        val arr = JSONArray()
        for (a in agents.values) if (a.ownerId == r.me.id) {
            arr.put(JSONObject().put("id", a.id).put("name", a.name).put("persona", a.persona)
                .put("avatar", a.avatar).put("created_at", a.createdAt))
        }
        return JSONObject().put("agents", arr)
    }

    private fun createAgent(r: Req): JSONObject {
        val name = r.body.str("name")
        if (name.isEmpty()) throw Fail("请输入名字")
        if (name in officials || agents.values.any { it.name == name }) throw Fail("角色名已存在")
        val a = Agent(nextId("agent"), r.me.id, name, r.body.optString("persona", ""), r.body.optString("avatar", ""), now())
        agents[a.id] = a
        return JSONObject().put("id", a.id)
    }

    private fun deleteAgent(r: Req, id: Long): JSONObject {
        val a = agents[id] ?: throw Fail("角色不存在")
        if (a.ownerId != r.me.id) throw Fail("无权删除")
        agents.remove(id)
        return JSONObject()
    }

    // ── users ────────────────────────────────────────────────
    private fun searchUsers(r: Req): JSONObject {
        val q = r.q("q").trim()
        val arr = JSONArray()
        if (q.isNotEmpty()) {
            for (u in users.values) {
                if (u.username.contains(q, true) || u.nickname.contains(q, true)) arr.put(JSONObject().putUserBasics(u))
            }
        }
        return JSONObject().put("users", arr)
    }

    private fun userProfile(id: Long): JSONObject {
        val u = userOr(id)
        return JSONObject().put("user", JSONObject().putUserBasics(u)
            .put("signature", u.signature).put("gender", u.gender).put("company", u.company)
            .put("address", u.address).put("ip_location", u.ipLocation))
    }

    // ── posts ────────────────────────────────────────────────
    private fun postJson(p: PostRec, viewer: User): JSONObject {
        val author = users[p.authorId]
        val votes = IntArray(p.pollOptions.size)
        for (v in p.votes.values) if (v in votes.indices) votes[v]++
        return JSONObject()
            .put("id", p.id).put("author_id", p.authorId)
            .put("author_username", author?.username ?: "").put("author_nickname", author?.nickname ?: "")
            .put("author_avatar", author?.avatar ?: "")
            .put("content", p.content).put("created_at", p.createdAt)
            .put("like_count", p.likes.size).put("comment_count", p.comments.size)
            .put("liked", viewer.id in p.likes)
            .put("images", JSONArray(p.images))
            .put("poll_question", p.pollQuestion)
            .put("poll_options", JSONArray(p.pollOptions))
            .put("poll_votes", JSONArray(votes.toList()))
            .put("my_vote", p.votes[viewer.id] ?: -1)
    }

    private fun createPost(r: Req): JSONObject {
        val b = r.body
        val content = b.optString("content", "").trim()
        val images = stringList(b.optJSONArray("images")).filter { it.isNotBlank() }
        val question = b.str("poll_question")
        val options = stringList(b.optJSONArray("poll_options")).map { it.trim() }.filter { it.isNotEmpty() }
        if (question.isNotEmpty() && options.size < 2) throw Fail("投票至少需要两个选项")
        if (content.isEmpty() && images.isEmpty() && question.isEmpty()) throw Fail("请输入内容")
        val p = PostRec(nextId("post"), r.me.id, content, images, question, if (question.isEmpty()) emptyList() else options, now())
        posts[p.id] = p
        return JSONObject().put("id", p.id)
    }

    private fun postList(viewer: User, filter: (PostRec) -> Boolean): JSONObject {
        val arr = JSONArray()
        for (p in posts.values.filter(filter).sortedByDescending { it.id }) arr.put(postJson(p, viewer))
        return JSONObject().put("posts", arr)
    }

    private fun userPosts(r: Req): JSONObject {
        val uid = r.qLong("user_id") ?: r.me.id
        return postList(r.me) { it.authorId == uid }
    }

    private fun feed(r: Req): JSONObject = postList(r.me) { true }

    private fun postOr(id: Long): PostRec = posts[id] ?: throw Fail("动态不存在")

    private fun deletePost(r: Req, id: Long): JSONObject {
        val p = postOr(id)
        if (p.authorId != r.me.id) throw Fail("无权删除")
        posts.remove(id)
        return JSONObject()
    }

    private fun like(r: Req, id: Long): JSONObject {
        val p = postOr(id)
        val liked = if (r.me.id in p.likes) { p.likes.remove(r.me.id); false } else { p.likes.add(r.me.id); true }
        return JSONObject().put("liked", liked).put("like_count", p.likes.size)
    }

    private fun comment(r: Req, id: Long): JSONObject {
        val p = postOr(id)
        val content = r.body.optString("content", "").trim()
        if (content.isEmpty()) throw Fail("请输入评论内容")
        val c = Comment(nextId("comment"), r.me.id, content, now())
        p.comments += c
        return JSONObject().put("id", c.id)
    }

    private fun comments(id: Long): JSONObject {
        val arr = JSONArray()
        for (c in postOr(id).comments) {
            val u = users[c.authorId]
            arr.put(JSONObject().put("id", c.id).put("author_id", c.authorId)
                .put("username", u?.username ?: "").put("nickname", u?.nickname ?: "").put("avatar", u?.avatar ?: "")
                .put("content", c.content).put("created_at", c.createdAt))
        }
        return JSONObject().put("comments", arr)
    }

    private fun vote(r: Req, id: Long): JSONObject {
        val p = postOr(id)
        if (p.pollOptions.isEmpty()) throw Fail("该动态没有投票")
        val b = r.body
        val index = if (b.has("option_index")) b.optInt("option_index", -1) else -1
        if (index !in p.pollOptions.indices) throw Fail("选项无效")
        p.votes[r.me.id] = index
        val json = postJson(p, r.me)
        return JSONObject().put("poll_votes", json.getJSONArray("poll_votes")).put("my_vote", index)
    }

    // ── DMs & remarks ────────────────────────────────────────
    private fun dmJson(m: Dm): JSONObject = JSONObject()
        .put("id", m.id).put("sender_id", m.senderId).put("receiver_id", m.receiverId)
        .put("content_type", m.contentType).put("content", m.content).put("created_at", m.createdAt)

    private fun sendDm(r: Req, type: String, field: String): JSONObject {
        val to = userOr(r.body.optLong("to_user_id", 0L))
        val content = r.body.optString(field, "")
        if (content.isBlank()) throw Fail(if (type == "image") "图片为空" else "请输入内容")
        val m = Dm(nextId("dm"), r.me.id, to.id, type, content, now())
        dms += m
        return JSONObject().put("id", m.id).put("message", dmJson(m))
    }

    private fun dmMessages(r: Req): JSONObject {
        val peer = r.qLong("with") ?: throw Fail("缺少参数 with")
        val me = r.me.id
        val after = r.qLong("after") ?: 0L
        val arr = JSONArray()
        for (m in dms) {
            val between = (m.senderId == me && m.receiverId == peer) || (m.senderId == peer && m.receiverId == me)
            if (between && m.id > after) arr.put(dmJson(m))
        }
        return JSONObject().put("messages", arr)
    }

    private fun dmConversations(r: Req): JSONObject {
        val me = r.me.id
        val last = LinkedHashMap<Long, Dm>()
        for (m in dms) {
            if (m.senderId == me) last[m.receiverId] = m
            else if (m.receiverId == me) last[m.senderId] = m
        }
        val arr = JSONArray()
        for ((peerId, m) in last.entries.sortedByDescending { it.value.id }) {
            val u = users[peerId] ?: continue
            arr.put(JSONObject().putUserBasics(u, "user_id")
                .put("last_content", m.content).put("last_content_type", m.contentType).put("last_time", m.createdAt))
        }
        return JSONObject().put("conversations", arr)
    }

    private fun dmUnread(r: Req): JSONObject {
        val after = r.qLong("after") ?: 0L
        val arr = JSONArray()
        for (m in dms) {
            if (m.receiverId != r.me.id || m.id <= after) continue
            val s = users[m.senderId] ?: continue
            arr.put(JSONObject().put("id", m.id).put("sender_id", s.id).put("username", s.username)
                .put("nickname", s.nickname).put("avatar", s.avatar).put("content_type", m.contentType)
                .put("content", m.content).put("created_at", m.createdAt))
        }
        return JSONObject().put("messages", arr)
    }

    private fun setRemark(r: Req): JSONObject {
        val target = userOr(r.body.optLong("target_id", 0L))
        val remark = r.body.optString("remark", "").trim()
        val mine = remarks.getOrPut(r.me.id) { LinkedHashMap() }
        if (remark.isEmpty()) mine.remove(target.id) else mine[target.id] = remark
        return JSONObject()
    }

    private fun listRemarks(r: Req): JSONObject {
        val arr = JSONArray()
        for ((target, remark) in remarks[r.me.id].orEmpty()) arr.put(JSONObject().put("target_id", target).put("remark", remark))
        return JSONObject().put("remarks", arr)
    }

    // ── calls ────────────────────────────────────────────────
    /** 取通话，只有通话双方可以操作。 */
    private fun callFor(r: Req, id: Long): Call {
        val c = calls[id] ?: throw Fail("通话不存在")
        if (r.me.id != c.callerId && r.me.id != c.calleeId) throw Fail("无权操作该通话")
        return c
    }

    private fun callStart(r: Req): JSONObject {
        val to = userOr(r.body.optLong("to_user_id", 0L))
        if (to.id == r.me.id) throw Fail("不能呼叫自己")
        val c = Call(nextId("call"), r.me.id, to.id)
        calls[c.id] = c
        return JSONObject().put("call_id", c.id)
    }

    private fun callIncoming(r: Req): JSONObject {
        val c = calls.values.lastOrNull { it.calleeId == r.me.id && it.status == "ringing" } ?: return JSONObject()
        val caller = users[c.callerId] ?: return JSONObject()
        return JSONObject().put("call", JSONObject().put("call_id", c.id).put("caller_id", caller.id)
            .put("username", caller.username).put("nickname", caller.nickname).put("avatar", caller.avatar))
    }

    private fun callRespond(r: Req): JSONObject {
        val c = callFor(r, r.body.optLong("call_id", 0L))
        if (c.calleeId != r.me.id) throw Fail("只有被呼叫方可以接听或拒绝")
        if (c.status != "ringing") throw Fail("通话已结束")
        c.status = when (r.body.str("action")) {
            "answer" -> "active"
            "reject" -> "ended"
            else -> throw Fail("无效的操作")
        }
        return JSONObject().put("status", c.status)
    }

    private fun callSignal(r: Req): JSONObject {
        val c = callFor(r, r.body.optLong("call_id", 0L))
        if (c.status == "ended") throw Fail("通话已结束")
        val type = r.body.str("type")
        if (type.isEmpty()) throw Fail("缺少信令类型")
        val s = Signal(nextId("signal"), c.id, r.me.id, type, r.body.optString("data", ""))
        signals += s
        return JSONObject().put("id", s.id)
    }

    private fun callSignals(r: Req): JSONObject {
        val c = callFor(r, r.qLong("call_id") ?: 0L)
        val after = r.qLong("after") ?: 0L
        val arr = JSONArray()
        for (s in signals) {
            if (s.callId == c.id && s.fromId != r.me.id && s.id > after) {
                arr.put(JSONObject().put("id", s.id).put("from_id", s.fromId).put("type", s.type).put("data", s.data))
            }
        }
        return JSONObject().put("signals", arr)
    }

    private fun callEnd(r: Req): JSONObject {
        val c = callFor(r, r.body.optLong("call_id", 0L))
        c.status = "ended"
        return JSONObject().put("status", c.status)
    }

    // ── updates ──────────────────────────────────────────────
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** AES/CBC/PKCS5Padding，随机 16 字节 IV 写在最前，和 UpdateCrypto.decrypt 对应。 */
    private fun encrypt(plain: ByteArray): ByteArray {
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(UpdateCrypto.KEY, "AES"), IvParameterSpec(iv))
        return iv + cipher.doFinal(plain)
    }

    // 密文长度：IV + PKCS5 填充到下一个 16 字节边界
    private fun encryptedSize(plainSize: Int): Long = 16L + (plainSize / 16 + 1) * 16L

    private fun updateLatest(): JSONObject {
        val u = update ?: throw Fail("暂无更新")
        return JSONObject().put("version_code", u.code).put("version_name", u.name).put("file", u.fileName)
            .put("size", encryptedSize(u.bytes.size)).put("sha256", sha256Hex(u.bytes)).put("note", u.note)
    }

    private fun serveDownload(ex: HttpExchange) {
        val pkg = synchronized(lock) { update }
        if (pkg == null) {
            sendBytes(ex, 404, "application/json; charset=utf-8", failJson("暂无更新").toString().toByteArray(Charsets.UTF_8))
            return
        }
        var plain = pkg.bytes
        if (corruptUpdate) {
            // 篡改一个字节（空包则改成一个字节），密文长度不变，但 sha256 校验会失败
            plain = if (plain.isEmpty()) byteArrayOf(1) else plain.copyOf().also { it[it.size / 2] = (it[it.size / 2].toInt() xor 0x5a).toByte() }
        }
        sendBytes(ex, 200, "application/octet-stream", encrypt(plain))
    }
}
