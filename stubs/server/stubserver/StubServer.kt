// Stand-in for the vendor's server (not the vendor's code): written from the app's own requests
// (net/Api.kt and its callers, core/Updater.kt, UpdateActivity). Loopback only, state in memory.
// 厂商服务器的替身：只按 App 发出的请求和读取的字段写成，绑 127.0.0.1，状态全在内存里。
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** 拒绝：回 {"code":N,"msg":".."}。 */
internal class Refused(val code: Int, msg: String) : Exception(msg)

internal fun refuse(code: Int, msg: String): Nothing = throw Refused(code, msg)

/** 一个账号及其云端状态（场景、自定义话术、复刻音、报告采纳写入的条目）。 */
class Account(val username: String, var password: String, val anchorId: Int, var name: String) {
    var phone = ""; var carrier = "groupon"; var credit = 3600
    var sceneType = "goods"; var sceneSub = "food"
    var fields: JSONObject = JSONObject().put("商品", "手工牛肉干").put("价格", "39.9 元").put("发货", "48 小时内发货")
    var questions = JSONArray(); var notes = JSONArray()
    var script: JSONObject = Synth.script(fields, questions, notes)
    var plays = 0
    /** scene.custom get 的回答：on / mode / text / lines / src / why / at。 */
    val custom: JSONObject = JSONObject().put("on", 0).put("mode", "split").put("text", "").put("lines", 0)
        .put("src", "").put("why", "").put("at", 0)
    /** 复刻音任务：{id, name, format, seconds, bytes, status(1 训练中 / 2 完成), text}。 */
    val voices = mutableListOf<JSONObject>()
    /** report.apply 写入的条目 (report_id, 文本)。 */
    val prompt = mutableListOf<Pair<Int, String>>()
    var lastCheck: JSONObject? = null
    val inviteCode = "IV" + (1000 + anchorId * 37)
}

/** 一台登录过的设备。 */
class Device(val token: String, val account: Account, val deviceId: String, val name: String, val ver: String) {
    var loopState = ""
}

/** 一场直播会话及其收到的数据。 */
class Session(val id: Int, val account: Account, val startedAt: Long) {
    var stoppedAt = 0L; var duration = 0
    val speaks = mutableListOf<JSONObject>()
    val comments = mutableListOf<JSONObject>()
    var online = 0; var totalView = 0; var peak = 0
    val danmu = mutableListOf<JSONObject>(); val logs = mutableListOf<JSONObject>()
    var queue = JSONArray(); var now: JSONObject? = null
    val slots = HashMap<Int, Int>()
}

class Report(val id: Int, val session: Session, val data: JSONObject) {
    var applied: List<String> = emptyList()
}

/** 控制台暂存的一条 live.sync 指令：只发一次，回执记在 ack。 */
class Staged(val id: Int, val cmd: String, val payload: String) {
    var handed = false
    var ack: JSONObject? = null
}

/**
 * 本地替身服务器：POST /api.php?action=NAME、GET /apk/oem/cqjb/{version,changelog}.json 与安装包、
 * POST /admin/stage（暂存控制台指令）、GET /web/...（网页票据 / 邀请页）。
 */
class StubServer(port: Int = 0) {
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    internal val accounts = LinkedHashMap<String, Account>()
    internal val devices = HashMap<String, Device>()
    internal val sessionList = mutableListOf<Session>()
    internal val reportList = mutableListOf<Report>()
    internal val stagedList = mutableListOf<Staged>()
    internal val syncList = mutableListOf<JSONObject>()
    internal val actionLog = mutableListOf<String>()
    internal val smsCodes = HashMap<String, String>()
    internal val tickets = HashMap<String, String>()
    internal var seq = 0
    internal fun nextId() = ++seq

    /** 服务器上的最新版本（version.json）。 */
    @Volatile var versionName = "0.2.83"
    @Volatile var versionCode = 184

    init { accounts[USER] = Account(USER, PASS, 1, "演示主播") }

    // ── 给测试看的只读视图 ──
    fun account(user: String = USER): Account = synchronized(this) { accounts.getValue(user) }
    val actions: List<String> get() = synchronized(this) { actionLog.toList() }
    val sessions: List<Session> get() = synchronized(this) { sessionList.toList() }
    val reports: List<Report> get() = synchronized(this) { reportList.toList() }
    val staged: List<Staged> get() = synchronized(this) { stagedList.toList() }
    /** live.sync 收到的请求体（按到达顺序）。 */
    val syncs: List<JSONObject> get() = synchronized(this) { syncList.toList() }
    fun smsCode(phone: String): String? = synchronized(this) { smsCodes[phone] }

    /**
     * 暂存一条控制台指令，下一次带场次的 live.sync 领走（只发一次）。payload：args 的 "payload" 字段，
     * 否则 args 整体（如 danmu.sim 的 {user, content}），空 args 为空串。返回 cmd_id。
     */
    fun stage(cmd: String, args: JSONObject = JSONObject()): Int = synchronized(this) {
        val payload = if (args.has("payload")) args.optString("payload") else if (args.length() == 0) "" else args.toString()
        Staged(nextId(), cmd, payload).also { stagedList += it }.id
    }

    fun start(): StubServer {
        http.createContext("/api.php") { ex -> guard(ex) { api(ex) } }
        http.createContext("/apk/") { ex -> guard(ex) { apk(ex) } }
        http.createContext("/admin/stage") { ex -> guard(ex) { adminStage(ex) } }
        http.createContext("/web/") { ex -> guard(ex) { web(ex) } }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun guard(ex: HttpExchange, block: () -> Unit) {
        try { block() } catch (e: Exception) {
            reply(ex, 500, "application/json; charset=utf-8", err(500, e.toString()))
        } finally { ex.close() }
    }

    private fun api(ex: HttpExchange) {
        val action = query(ex)["action"].orEmpty()
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
        val token = ex.requestHeaders.getFirst("X-Device-Token").orEmpty()
        if (action == "tts") return tts(ex, token, body)
        val out = synchronized(this) {
            actionLog += action
            try { JSONObject().put("code", 0).put("data", handle(action, token, body)).toString() }
            catch (e: Refused) { err(e.code, e.message.orEmpty()) }
        }
        reply(ex, 200, "application/json; charset=utf-8", out)
    }

    /** tts：成功回 WAV 字节；空文本回 204；拒绝回 HTTP 错误码 + {"code","msg"}。 */
    private fun tts(ex: HttpExchange, token: String, body: JSONObject) {
        val wav: ByteArray? = try {
            synchronized(this) { actionLog += "tts"; ttsAudio(token, body) }
        } catch (e: Refused) {
            return reply(ex, if (e.code == 401) 401 else 400, "application/json; charset=utf-8", err(e.code, e.message.orEmpty()))
        }
        if (wav == null) { ex.sendResponseHeaders(204, -1); return }
        ex.responseHeaders.set("Content-Type", "audio/wav")
        ex.sendResponseHeaders(200, wav.size.toLong())
        ex.responseBody.write(wav)
    }

    private fun adminStage(ex: HttpExchange) {
        val b = try { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) } catch (_: Exception) { JSONObject() }
        val cmd = b.optString("cmd").trim()
        if (ex.requestMethod != "POST" || cmd.isEmpty()) return reply(ex, 400, "application/json; charset=utf-8", err(400, "POST {cmd, payload?|args?}"))
        val args = b.optJSONObject("args") ?: if (b.has("payload")) JSONObject().put("payload", b.optString("payload")) else JSONObject()
        reply(ex, 200, "application/json; charset=utf-8",
            JSONObject().put("code", 0).put("data", JSONObject().put("cmd_id", stage(cmd, args))).toString())
    }

    private fun changelog() = JSONArray()
        .put(JSONObject().put("version", versionName).put("date", "2025-06-20").put("note", "修复弹幕回复重复；更新检查更稳"))
        .put(JSONObject().put("version", "0.2.82").put("date", "2025-06-02").put("note", "新增声音复刻与控制台镜像"))
        .put(JSONObject().put("version", "0.2.81").put("date", "2025-05-18").put("note", "场景向导与话术复盘"))

    private fun apkPath() = "/apk/oem/cqjb/bozhu-$versionName.apk"

    private fun apk(ex: HttpExchange) {
        val path = ex.requestURI.path
        when (path) {
            "/apk/oem/cqjb/version.json" -> {
                val hist = changelog()
                reply(ex, 200, "application/json; charset=utf-8", JSONObject()
                    .put("version", versionName).put("versionCode", versionCode).put("apk", apkPath().trimStart('/'))
                    .put("note", hist.getJSONObject(0).getString("note")).put("size", "${APK.size / 1024} KB")
                    .put("force", 0).put("history", hist).toString())
            }
            "/apk/oem/cqjb/changelog.json" ->
                reply(ex, 200, "application/json; charset=utf-8", JSONObject().put("list", changelog()).toString())
            apkPath() -> {
                ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, APK.size.toLong())   // 带 Content-Length，下载能显示进度
                ex.responseBody.use { o -> APK.toList().chunked(8192).forEach { o.write(it.toByteArray()); o.flush() } }
            }
            else -> reply(ex, 404, "text/plain; charset=utf-8", "not found")
        }
    }

    /** 网页票据与邀请页：票据 / 邀请码对得上才出页面。 */
    private fun web(ex: HttpExchange) {
        val q = query(ex)
        val page = synchronized(this) {
            val to = q["ticket"]?.let { tickets[it] }
            val inviter = q["code"]?.let { c -> accounts.values.firstOrNull { it.inviteCode == c } }
            when {
                to != null -> "<h3>控制台</h3><p>页面：${to.ifEmpty { "首页" }}</p>"
                inviter != null -> "<h3>${inviter.name} 邀请你使用 AI 助播</h3><p>邀请码 ${inviter.inviteCode}</p>"
                else -> null
            }
        } ?: return reply(ex, 404, "text/html; charset=utf-8", "<p>链接已失效</p>")
        reply(ex, 200, "text/html; charset=utf-8", "<!doctype html><html><head><title>AI 助播</title></head><body>$page</body></html>")
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun err(code: Int, msg: String) = JSONObject().put("code", code).put("msg", msg).toString()

    private fun reply(ex: HttpExchange, status: Int, type: String, text: String) {
        val b = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, b.size.toLong())
        ex.responseBody.write(b)
    }

    companion object {
        const val USER = "demo"
        const val PASS = "demo123"
        /** 服务的安装包：一段 96 KB 的字节（不是可安装的 APK，签名核对会拒绝它）。 */
        val APK: ByteArray = ByteArray(96 * 1024) { (it * 31 % 251).toByte() }
    }
}

/** 启动：参数为端口（默认 8787），只绑 127.0.0.1，打印 base URL 后一直运行。 */
fun main(args: Array<String>) {
    val s = StubServer(args.getOrNull(0)?.toIntOrNull() ?: 8787).start()
    println(s.baseUrl)
    Thread.currentThread().join()
}
