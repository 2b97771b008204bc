package com.daldania.bozhu.net

import android.util.Base64
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 所有能力走 api.php，带 X-Device-Token；请求体为 POST JSON，音频走 tts / asr.chunk。
 */
object Api {
    /**
     * Media type for every JSON request body in this object, tts included. OkHttp encodes the body
     * string with the declared UTF-8 charset, so Chinese text reaches the server intact.
     */
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * Base client for fast calls; lazy, so it is built on first use. Every other client here is
     * derived from it with newBuilder, which shares its connection pool and dispatcher. Touching
     * any derived client therefore builds this one first. retryOnConnectionFailure(true) lets
     * OkHttp silently resend after a connection problem.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
    // 慢接口（AI 对话 / 报告 / 生成）独立一份，读超时提到 35s。
    private val slowClient by lazy {
        // Keeps the base connect timeout (4s), write timeout (6s) and retry setting, and changes
        // only the read timeout. The read timeout limits each wait for incoming data, not the
        // total length of the call.
        client.newBuilder().readTimeout(35, TimeUnit.SECONDS).build()
    }
    // 语音识别分片：读超时 25s；retryOnConnectionFailure=false 避免重试把同一片发两次。
    private val asrClient by lazy {
        // Connect timeout is raised to 6s and write timeout to 20s because a whole PCM chunk goes
        // up as one Base64 JSON body. Used only by asr().
        client.newBuilder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
    // live.sync 独立短超时客户端，与主流请求隔离。
    private val syncClient by lazy {
        // Used only by liveSync. A stalled sync fails within a few seconds and throws IOException
        // to the caller instead of blocking behind slower traffic.
        client.newBuilder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(2, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
    // TTS 音频合成独立客户端：连接 4s / 写 4s / 读 13s，连接失败不重试。
    private val ttsClient by lazy {
        // Used only by tts(), which builds its own request instead of going through send, because
        // the reply is audio rather than a JSON envelope.
        client.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(13, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
    // 允许慢的生成通道：单次读超时提到 360s。
    private val genClient by lazy {
        // Used by linePlayed and sceneCustom through send directly. Unlike the asr, sync and tts
        // clients, it keeps the base client's retry-on-connection-failure setting.
        client.newBuilder()
            .readTimeout(360, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /** base 形如 https://api.example（无尾斜杠）。token 为空时不带 X-Device-Token。快请求。 */
    fun post(base: String, token: String, action: String, body: JSONObject): JSONObject =
        send(client, base, token, action, body)

    /** AI 对话 / 报告 / 生成 等慢接口专用（读超时 35s）。 */
    fun postSlow(base: String, token: String, action: String, body: JSONObject): JSONObject =
        send(slowClient, base, token, action, body)

    /** 直播状态同步 live.sync 专用：用独立 syncClient 发。 */
    fun liveSync(base: String, token: String, body: JSONObject): JSONObject =
        send(syncClient, base, token, "live.sync", body)

    /**
     * Shared path for every JSON action. It builds the URL, POSTs the JSON body, adds the token
     * header when one is given, and runs the call synchronously. execute() blocks, so on Android
     * this must run off the main thread. It then unwraps the server envelope {code, msg, data}.
     * Transport failures and unreadable bodies throw IOException. A non-zero code throws
     * ApiException.
     */
    private fun send(httpClient: OkHttpClient, base: String, token: String, action: String, body: JSONObject): JSONObject {
        // The action name goes in the query string; all parameters travel in the POST body.
        val url = base.trimEnd(*charArrayOf()) + "/api.php?action=$action"
        // Accept asks for JSON so the server answers with the envelope that is parsed below.
        val req = Request.Builder().url(url)
            .post(body.toString().toRequestBody(json))
            .header("Accept", "application/json")
        // token 为空（如设备注册）时不带头。
        if (token.isNotEmpty()) req.header("X-Device-Token", token)
        // use closes the response even if an exception is thrown inside the block, which returns
        // the connection to the pool. The HTTP status is not checked here: a 500 with a valid JSON
        // envelope still goes through the code check below.
        httpClient.newCall(req.build()).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // 空响应：提示用浏览器打开 diag 排查。
            if (raw.isBlank()) {
                // A blank body, including whitespace only, fails at any status code. The message
                // carries the status code and a diag URL the user can open in a browser.
                throw IOException(
                    "${resp.code}），多半是 PHP 报错或缺文件。" +
                        "请用浏览器打开 ${base.trimEnd(*charArrayOf())}/api.php?action=diag 把内容发给技术"
                )
            }
            // Parsing fails for malformed text and also for a top-level JSON array such as
            // "[1,2]". Both cases land in this catch.
            val j = try { JSONObject(raw) } catch (e: Exception) {
                // 非 JSON：若像 HTML 给防火墙提示，否则取前 120 字作提示。
                if (raw.contains("<!doctype", true) || raw.contains("<html", true)) {
                    // The HTML markers are matched case-insensitively. Any HTML page is reported
                    // as a firewall block, with the HTTP status included.
                    throw IOException(
                        "服务器防火墙拦截了本次请求（HTTP ${resp.code}"
                    )
                }
                // Any other non-JSON body is cut to its first 120 characters, so a long error page
                // does not flood the message shown to the user.
                throw IOException(raw.take(120))
            }
            // A missing "code" defaults to -1, so an envelope without a code counts as a failure,
            // never as success.
            val code = j.optInt("code", -1)
            // The server's code and msg are handed to ApiException, so callers can tell a business
            // error apart from a transport IOException.
            if (code != 0) throw ApiException(code, j.optString("msg", ""))
            // If "data" is missing or is not an object, a fresh empty JSONObject is returned, so
            // callers of post and postSlow never receive null.
            return j.optJSONObject("data") ?: JSONObject()
        }
    }

    /** 凭证登录：账号+密码（密码 base64）换设备令牌。 */
    fun register(base: String, user: String, pass: String, deviceId: String, name: String, ver: String): JSONObject =
        post(base, "", "client.register", JSONObject()
            .put("username", user)
            // 密码 base64 传输（非加密）
            .put("password_b64", Base64.encodeToString(pass.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
            .put("device_id", deviceId).put("name", name)
            .put("platform", "android").put("", ver))

    /** 取引导数据 client.bootstrap。 */
    fun bootstrap(base: String, token: String, anchorId: Int): JSONObject =
        post(base, token, "client.bootstrap", JSONObject().put("anchor_id", anchorId))

    /** 开播 session.start。 */
    fun startSession(base: String, token: String, anchorId: Int): JSONObject =
        post(base, token, "session.start", JSONObject().put("anchor_id", anchorId))

    /** 结束当次会话。 */
    fun stopSession(base: String, token: String, sessionId: Int): JSONObject =
        post(base, token, "session.stop", JSONObject().put("session_id", sessionId))

    /**
     * AI 拼一句话 ai.compose。
     * asker 非空才带；turnSeq > 0 才带 turn_seq；recent 最多取 12 句。
     */
    fun compose(base: String, token: String, sessionId: Int, trigger: String, context: String, question: String, anchorId: Int, recent: List<String> = emptyList(), asker: String = "", turnSeq: Int = 0): JSONObject {
        // These five fields are always sent. The optional fields are added only when the guards
        // below allow.
        val j = JSONObject()
            .put("session_id", sessionId)
            .put("trigger", trigger).put("context", context).put("question", question)
            .put("anchor_id", anchorId)
        if (asker.isNotEmpty()) j.put("asker", asker)
        if (turnSeq > 0) j.put("turn_seq", turnSeq)
        // take(12) keeps the first 12 entries, not the last. For a 20-item list, items 0 to 11 are
        // sent. An empty list omits the key entirely.
        if (recent.isNotEmpty()) j.put("recent", JSONArray(recent.take(12)))
        return post(base, token, "ai.compose", j)
    }

    /** 改写长句 rewrite；recent 最多取 5 句；mode 空则不带。 */
    fun rewrite(base: String, token: String, text: String, sessionId: Int, recent: List<String> = emptyList(), mode: String = ""): String {
        // text and session_id are always sent; recent and mode are added only when present.
        val j = JSONObject()
            .put("text", text)
            .put("session_id", sessionId)
        // As in compose, the first five entries are kept. For an 8-item list, items 0 to 4 are
        // sent.
        if (recent.isNotEmpty()) j.put("recent", JSONArray(recent.take(5)))
        if (mode.isNotEmpty()) j.put("mode", mode)
        // Only the rewritten text is returned. If data has no "text" field, the result is an empty
        // string, not an exception.
        return post(base, token, "rewrite", j)
            // 服务端改写文案字段就叫 text
            .optString("text", "")
    }

    /** 重新生成场景 scene.regen。 */
    fun sceneRegen(base: String, token: String, sessionId: Int = 0): JSONObject =
        post(base, token, "scene.regen", JSONObject().put("session_id", sessionId))

    /** 记录一次播报 speak.log。 */
    fun logSpeak(base: String, token: String, sessionId: Int, content: String, trigger: String, chars: Int, durMs: Int, scriptId: Int): JSONObject =
        post(base, token, "speak.log", JSONObject()
            .put("session_id", sessionId).put("content", content)
            .put("trigger_type", trigger).put("tts_chars", chars)
            .put("duration_ms", durMs).put("script_id", scriptId))

    /** 记录一次播报被打断 speak.interrupt。 */
    fun logInterrupt(base: String, token: String, sessionId: Int, utteranceId: Int) {
        // The response data is discarded, but an ApiException or IOException from send still
        // reaches the caller.
        post(base, token, "speak.interrupt", JSONObject().put("session_id", sessionId).put("utterance_id", utteranceId))
    }

    /** 上报某槽位已播 line.played（慢通道）。 */
    fun linePlayed(base: String, token: String, slot: Int): JSONObject {
        // Calls send directly with genClient, so a single read may wait up to 360s.
        return send(genClient, base, token, "line.played", JSONObject().put("slot", slot))
    }

    /** 上报设备检测结果 check.report。 */
    fun reportCheck(base: String, token: String, r: CheckResult, sessionId: Int) {
        // Each CheckResult property is copied into a snake_case key, together with the session id.
        val j = JSONObject()
            .put("session_id", sessionId)
            .put("score", r.score)
            .put("latency_ms", r.latencyMs)
            .put("gain_db", r.gainDb)
            .put("noise_db", r.noiseDb)
            .put("echo_tail_ms", r.echoTailMs)
            .put("verdict", r.verdict)
            .put("detail", r.detail)
        // Only success matters here; the returned data is ignored.
        post(base, token, "check.report", j)
    }

    /** 设备心跳 device.heartbeat。 */
    fun heartbeat(base: String, token: String, loopState: String) {
        // Sends only loop_state. The token header identifies the device, and failures throw to the
        // caller.
        post(base, token, "device.heartbeat", JSONObject().put("loop_state", loopState))
    }

    /** 上报直播间数据 stats。 */
    fun stats(base: String, token: String, sessionId: Int, online: Int, totalView: Int): JSONObject =
        post(base, token, "stats", JSONObject()
            .put("session_id", sessionId).put("online", online).put("total_view", totalView))

    /** 触发词匹配 trigger.match；结果不含 word 时返回 null。 */
    fun matchTrigger(base: String, token: String, text: String): JSONObject? {
        // Goes through normal envelope handling first, so a non-zero code throws before the word
        // check.
        val j = post(base, token, "trigger.match", JSONObject().put("text", text))
        // The presence of the "word" key decides the result, not its value. Data without that key
        // means no trigger matched, and the method returns null.
        return if (j.has("word")) j else null
    }

    /** 拉场景元数据 scene.meta。 */
    fun sceneMeta(base: String, token: String): JSONObject =
        post(base, token, "scene.meta", JSONObject())

    /** POST phone + scene → 服务端发短信。 */
    fun sendSms(base: String, phone: String, scene: String): JSONObject =
        post(base, "", "sms.send", JSONObject().put("phone", phone).put("scene", scene))

    /** POST web.ticket。 */
    fun webTicket(base: String, token: String, to: String): JSONObject =
        post(base, token, "web.ticket", JSONObject().put("", to))

    /** 提交卡密 card.redeem。 */
    fun cardRedeem(base: String, token: String, code: String): JSONObject =
        post(base, token, "card.redeem", JSONObject().put("code", code))

    /** 充值记录 card.records。 */
    fun cardRecords(base: String, token: String): JSONObject =
        post(base, token, "card.records", JSONObject())

    /** 我的信息 profile.get。 */
    fun profileGet(base: String, token: String): JSONObject =
        post(base, token, "profile.get", JSONObject())

    /** 保存我的信息 profile.save。 */
    fun profileSave(base: String, token: String, name: String, phone: String, code: String): JSONObject =
        post(base, token, "profile.save", JSONObject().put("name", name).put("phone", phone).put("code", code))

    /** 我的邀请 invite.mine。 */
    fun inviteMine(base: String, token: String): JSONObject =
        post(base, token, "invite.mine", JSONObject())

    /** 改密密码字段统一 base64。 */
    private fun profilePwdEnc(s: String): String =
        Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** 改密码 profile.pwd。密码字段一律 base64。 */
    fun profilePwd(base: String, token: String, account: String, oldPwd: String, newPwd: String): JSONObject =
        post(base, token, "profile.pwd",
            JSONObject()
                .put("account", account)
                .put("", profilePwdEnc(oldPwd))
                .put("", profilePwdEnc(newPwd))
                .put("", profilePwdEnc(newPwd)))

    /** 当前场景 scene.current。 */
    fun sceneCurrent(base: String, token: String): JSONObject =
        post(base, token, "scene.current", JSONObject())

    /** 设运营商 carrier.set。 */
    fun carrierSet(base: String, token: String, carrier: String): JSONObject =
        post(base, token, "carrier.set", JSONObject().put("carrier", carrier))

    /** 自定义场景生成/读取 scene.custom {act, text?, mode?}（慢通道）。 */
    fun sceneCustom(base: String, token: String, act: String = "get", text: String = "", mode: String = ""): JSONObject {
        // act defaults to "get". text and mode are sent only when non-empty, so a plain read sends
        // just {act}.
        val j = JSONObject().put("act", act)
        if (text.isNotEmpty()) j.put("text", text)
        if (mode.isNotEmpty()) j.put("mode", mode)
        // Uses the 360s-read generation client, because generation can take far longer than
        // postSlow allows.
        return send(genClient, base, token, "scene.custom", j)
    }

    /** 保存当前场景 scene.save {type, sub, fields, questions?}。 */
    fun sceneSave(base: String, token: String, type: String, sub: String, fields: JSONObject, questions: JSONArray? = null): JSONObject {
        // A null questions array omits the key entirely, rather than sending JSON null.
        val j = JSONObject().put("type", type).put("sub", sub).put("fields", fields)
        if (questions != null) j.put("questions", questions)
        return post(base, token, "scene.save", j)
    }

    /**
     * 人设对话 scene.chat。
     * 慢通道，不能用默认 8s 读超时的 post()。
     */
    fun sceneChat(
        base: String, token: String, type: String, sub: String, text: String,
        history: JSONArray, questions: JSONArray, fields: JSONObject,
        notes: JSONArray = JSONArray(), topic: String = "",
        phase: String = "collect", round: Int = 1,
    ): JSONObject {
        // Every argument is sent, defaults included. A first call sends phase "collect", round 1,
        // an empty notes array and the given topic.
        val j = JSONObject().put("type", type).put("sub", sub).put("text", text)
            .put("history", history).put("questions", questions).put("fields", fields)
            .put("notes", notes).put("topic", topic)
            .put("phase", phase).put("round", round)
        // Conversation replies can exceed the base 8s read timeout, hence the 35s client.
        return postSlow(base, token, "scene.chat", j)
    }

    /** 单场景生成 scene.script {type, sub, fields, questions?, notes?}（慢通道）。 */
    fun sceneScript(base: String, token: String, type: String, sub: String, fields: JSONObject, questions: JSONArray? = null, notes: JSONArray? = null): JSONObject {
        // questions and notes are each added only when non-null.
        val j = JSONObject().put("type", type).put("sub", sub).put("fields", fields)
        if (questions != null) j.put("questions", questions)
        if (notes   != null) j.put("notes",     notes)
        return postSlow(base, token, "scene.script", j)
    }

    /** 生成话术报告 report.build {session_id, force?}，走 postSlow 35s。 */
    fun buildReport(base: String, token: String, sessionId: Int, force: Boolean = false): JSONObject {
        // session_id is always sent; force is optional.
        val j = JSONObject().put("session_id", sessionId)
        // force is sent as the integer 1, not a JSON boolean, and only when true.
        if (force) j.put("force", 1)
        return postSlow(base, token, "report.build", j)
    }

    /** 报告历史 report.history {limit}。 */
    fun reportHistory(base: String, token: String, limit: Int = 20): JSONObject =
        post(base, token, "report.history", JSONObject().put("limit", limit))

    /** 采纳建议 report.apply {report_id, picked:[idx]}。 */
    fun applyReport(base: String, token: String, reportId: Int, picked: List<Int>): JSONObject {
        // report_id identifies which report's suggestions are being adopted.
        val j = JSONObject().put("report_id", reportId)
        // Indices are copied in the caller's order. Duplicates are kept, and an empty list sends
        // an empty array.
        val arr = JSONArray(); picked.forEach { arr.put(it) }
        j.put("picked", arr)
        return post(base, token, "report.apply", j)
    }

    /** 撤回采纳 report.rollback {report_id}。 */
    fun rollbackReport(base: String, token: String, reportId: Int): JSONObject =
        post(base, token, "report.rollback", JSONObject().put("report_id", reportId))

    /**
     * 添加评论 comment.add {session_id, user_name, content}。
     * sessionId <= 0 或内容为空白时不发送；content 截取前 120 字。
     */
    fun addComment(base: String, token: String, sessionId: Int, userName: String, content: String) {
        // The guard returns silently without a request, so callers get no error for a missing
        // session or blank text.
        if (sessionId <= 0 || content.isBlank()) return
        val j = JSONObject()
            .put("session_id", sessionId)
            .put("user_name", userName)
            .put("content", content.take(120))
        post(base, token, "comment.add", j)
    }

    /**
     * 语音识别分片 asr.chunk：16-bit PCM 16k 单声道 → 整段 Base64 发给服务端。
     * 走独立 [asrClient]（25s 读超时、不重试）。
     */
    fun asr(base: String, token: String, pcm16k: ShortArray, sessionId: Int = 0): JSONObject {
        // 16-bit LE
        val bytes = ByteArray(pcm16k.size * 2)
        // Each sample becomes two bytes, low byte first (little-endian). For 0x1234 the bytes are
        // 0x34, 0x12. For -2, which is 0xFFFFFFFE as an Int, they are 0xFE, 0xFF, because the 0xff
        // mask removes the sign-extended bits left by shr.
        for (i in pcm16k.indices) {
            val s = pcm16k[i].toInt()
            bytes[i * 2]     = (s and 0xff).toByte()
            bytes[i * 2 + 1] = (s shr 8 and 0xff).toByte()
        }
        // NO_WRAP keeps the Base64 on one line inside the JSON string. One second at 16k is 16000
        // samples, or 32000 bytes, which becomes 42668 characters.
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // Sent on asrClient, which has retries off, so a connection failure surfaces as an
        // exception instead of the same chunk being resent.
        return send(asrClient, base, token, "asr.chunk", JSONObject().put("audio", b64).put("session_id", sessionId))
    }

    /** 声音复刻上传 voice.create。 */
    fun createVoice(base: String, token: String, name: String, bytes: ByteArray, format: String, seconds: Int): JSONObject =
        post(
            base, token, "voice.create",
            JSONObject()
                .put("audio", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("name", name)
                .put("format", format)
                .put("seconds", seconds),
        )

    /** 列已复刻声音 voice.list。 */
    fun voiceList(base: String, token: String): JSONObject =
        post(base, token, "voice.list", JSONObject())

    /** 删除一条声音复刻 voice.delete。 */
    fun voiceDelete(base: String, token: String, id: Int): JSONObject =
        post(base, token, "voice.delete", JSONObject().put("", id))

    /** 刷新单条声音复刻状态 voice.refresh。 */
    fun refreshVoice(base: String, token: String, id: Int): JSONObject =
        post(base, token, "voice.refresh", JSONObject().put("", id))

    /**
     * 文本合成音频 → MP3 字节。voiceId>0 时带 voice_id；noClone / preview 为真时置 1。
     * 返回 null 表示服务端回 204、无响应体或音频不足 512 字节。
     */
    fun tts(base: String, token: String, text: String, voice: String, sessionId: Int, voiceId: Int = 0, noClone: Boolean = false, preview: Boolean = false): ByteArray? {
        // Built by hand instead of through send, because success returns raw MP3 bytes, not the
        // JSON envelope.
        val url = base.trimEnd(*charArrayOf()) + "/api.php?action=tts"
        val body = JSONObject().put("text", text).put("voice", voice).put("session_id", sessionId)
        // voice_id, no_clone and preview are each sent only when set. The flags are sent as 1, not
        // true.
        if (voiceId > 0) body.put("voice_id", voiceId)
        if (noClone) body.put("no_clone", 1)
        if (preview) body.put("preview", 1)
        // Accept is audio/mpeg, while the request body is still JSON.
        val req = Request.Builder().url(url)
            .post(body.toString().toRequestBody(json))
            .header("Accept", "audio/mpeg")
        if (token.isNotEmpty()) req.header("X-Device-Token", token)
        // use closes the response on every return and throw path below.
        ttsClient.newCall(req.build()).execute().use { resp ->
            if (resp.code == 204) return null           // 204：无音频，静默
            // For a non-2xx status, the method tries to read msg from a JSON error body. If the
            // body is unparsable or has no msg, the status code becomes the exception message.
            if (!resp.isSuccessful) {
                val msg = try { JSONObject(resp.body?.string().orEmpty()).optString("msg", "") } catch (e: Exception) { "" }
                throw IOException(msg.ifEmpty { "${resp.code}" })
            }
            // For any other 2xx status, the body bytes are returned only if there are at least 512
            // of them. A 300-byte body or a missing body yields null, just like 204.
            return resp.body?.bytes()?.takeIf { it.size >= 512 }
        }
    }

}
