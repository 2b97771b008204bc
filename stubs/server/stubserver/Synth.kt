// Stand-in for the vendor's server (not the vendor's code): plain stand-ins for what no served
// package can do here (AI text, speech recognition, speech synthesis). Each result is computed
// from the request, never a fixed phrase.
package stubserver

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

internal object Synth {
    const val PREVIEW = "欢迎来到直播间，这款是我们店里卖得最好的，今天下单还有赠品。"
    val DEFAULT_QS = listOf("你主推什么商品？", "价格多少？", "多久发货？")

    private fun clauses(s: String) = s.split(Regex("[，,。！!？?；;\\n]+")).map { it.trim() }.filter { it.isNotEmpty() }

    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { i -> a.optJSONObject(i)?.optString("q") ?: a.optString(i) }.filter { it.isNotBlank() }

    /** 自定义话术切行：split 按行 / 标点切，其余按空行分段、一段一句。 */
    fun lines(text: String, mode: String): List<String> =
        if (mode == "split") text.lines().flatMap { clauses(it) } else text.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }

    /** 场控脚本：由场景资料（字段）、引导问题与备注拼出。 */
    fun script(fields: JSONObject, questions: JSONArray, notes: JSONArray, version: Int = 1): JSONObject {
        val kv = fields.keys().asSequence().map { it to fields.optString(it).trim() }.filter { it.second.isNotEmpty() }.toList()
        val main = kv.firstOrNull()?.second ?: "今天的好物"
        val qa = JSONArray()
        kv.forEach { (k, v) -> qa.put(JSONObject().put("q", k).put("a", "$k：$v")) }
        strings(questions).forEach { q -> qa.put(JSONObject().put("q", q).put("a", kv.firstOrNull { q.contains(it.first) }?.let { "${it.first}：${it.second}" } ?: "")) }
        val open = "欢迎来到直播间，今天主推$main，{n}先点个关注"
        return JSONObject().put("version", version)
            .put("open", open)
            .put("welcomes", JSONArray().put("欢迎{n}来到直播间").put("{n}来啦，今天主推$main"))
            .put("points", JSONArray(kv.map { (k, v) -> "咱们的$k：$v，喜欢的家人点点关注" }))
            .put("interact", JSONArray(strings(notes) + "想要${main}的扣个 1"))
            .put("qa", qa)
            .put("guide", "喜欢的家人点下方小黄车，$main 现在就能下单")
            .put("close", "今天就到这里，感谢{n}的陪伴")
            .put("variants", JSONArray().put(JSONArray().put(open).put("家人们好，今天给大家带来$main")))
    }

    /** ai.compose：有提问先查答疑，否则按触发类型取一句没说过的场控话术，都说过就改写一句。 */
    fun compose(script: JSONObject, trigger: String, context: String, question: String, asker: String, recent: List<String>): JSONObject {
        val out = JSONObject().put("script_id", 0).put("fallback", 0).put("guard", "").put("q_bad", 0).put("variant", "same")
        val q = question.trim()
        if (q.isNotEmpty()) {
            if (q.count { it.isLetterOrDigit() } < 2) return out.put("q_bad", 1).put("text", "")
            val hit = script.optJSONArray("qa").objs()
                .firstOrNull { val k = it.optString("q"); it.optString("a").isNotEmpty() && k.isNotEmpty() && (q.contains(k) || k.contains(q)) }
            val who = asker.ifEmpty { "这位朋友" }
            // 答疑里没有：只复述提问、加句短话，不带资料和稿子里的句子，免得被客户端判成刚说过的重复
            return out.put("text", if (hit != null) "$who，${hit.optString("a")}" else "${who}问「${q.take(30)}」，主播看到了")
        }
        val pool = when (trigger) {
            "opening" -> listOf(script.optString("open"))
            "welcome" -> strings(script.optJSONArray("welcomes"))
            else -> strings(script.optJSONArray("points")) + strings(script.optJSONArray("interact"))
        }.map { it.replace("{n}", "朋友") }.filter { it.isNotBlank() }
        if (pool.isEmpty()) return out.put("text", if (context.isBlank()) "" else "刚才聊到${context.take(20)}，大家还有想问的吗").put("fallback", 1)
        val i = pool.indexOfFirst { it !in recent }
        if (i >= 0) return out.put("text", pool[i]).put("script_id", i + 1)
        return out.put("text", rewrite(pool.first(), recent)).put("variant", "rewrite").put("fallback", 1)
    }

    /** rewrite：把分句轮换次序；只有一句时换个开头；与近句重复再加称呼。 */
    fun rewrite(text: String, recent: List<String>): String {
        val c = clauses(text)
        if (c.isEmpty()) return ""
        val t = if (c.size >= 2) (c.drop(1) + c.first()).joinToString("，") + "。" else "说真的，${c[0]}。"
        return if (t in recent) "家人们，$t" else t
    }

    /** scene.chat：开场问第一个问题；之后记下回答、问下一个，问完即 done。 */
    fun chat(text: String, questions: JSONArray, fields: JSONObject, round: Int): JSONObject {
        val qs = strings(questions).ifEmpty { DEFAULT_QS }
        val t = text.trim()
        val next = if (t.isEmpty()) round - 1 else round
        val done = next >= qs.size
        val ask = if (done) "资料齐了，可以生成话术了。" else qs[next.coerceAtLeast(0)]
        val reply = (if (t.isEmpty()) "我们先聊聊你的直播间。" else "记下了：「${t.take(40)}」。") + ask
        // 这一轮的回答记到它回答的那个问题下（去掉问号），生成话术时就用得上
        if (t.isNotEmpty() && round - 1 in qs.indices) fields.put(qs[round - 1].trimEnd('？', '?'), t)
        return JSONObject().put("reply", reply).put("round", if (t.isEmpty()) round else round + 1)
            .put("phase", if (done) "done" else "collect").put("done", if (done) 1 else 0)
            .put("fields", fields).put("topic", fields.keys().asSequence().firstOrNull() ?: "")
    }

    /** report.build：由本场播报、弹幕与在线数据算出分数与建议；答疑类建议缺口径（text 为空），采纳时跳过。 */
    fun report(s: Session, id: Int): JSONObject {
        val spoken = s.speaks.size
        val cut = s.speaks.count { it.optBoolean("interrupted") }
        val said = s.comments.map { it.optString("content") } +
            s.danmu.filter { it.optString("kind") == "danmu" }.map { it.optString("content") }
        val asks = said.filter { c -> listOf("?", "？", "吗", "多少", "怎么").any { c.contains(it) } }.distinct().take(3)
        val score = (60 + minOf(spoken, 20) + minOf(said.size, 10) - cut * 2).coerceIn(0, 100)
        val sugg = mutableListOf<Pair<String, String>>()
        asks.forEach { sugg += "补一条答疑：$it" to "" }
        s.speaks.groupBy { it.optString("content") }.filter { it.key.isNotBlank() && it.value.size >= 2 }.keys.firstOrNull()
            ?.let { sugg += "这句重复了，换个说法" to rewrite(it, emptyList()) }
        if (cut > 0) sugg += "被打断 $cut 次，缩短长句" to "每句话不超过 30 字，主播一开口就停下"
        if (spoken == 0) sugg += "本场没有播报记录" to "开播先播开场白，再轮播卖点"
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(s.startedAt)).split(' ')
        return JSONObject().put("report_id", id).put("session_id", s.id).put("date", fmt[0]).put("clock", fmt[1])
            .put("duration", s.duration).put("spoken", spoken).put("interrupted", cut).put("comments", said.size)
            .put("peak_online", s.peak).put("score", score)
            .put("summary", "本场播报 $spoken 句，被打断 $cut 次，收到弹幕 ${said.size} 条，最高在线 ${s.peak} 人。")
            .put("suggestions", JSONArray(sugg.mapIndexed { i, (title, text) -> JSONObject().put("idx", i).put("title", title).put("text", text) }))
            .put("applied", 0)
    }

    /** asr.chunk：16-bit LE PCM 16k；按时长和能量作答，太静判为静音。 */
    fun asr(pcm: ByteArray): JSONObject {
        val n = pcm.size / 2
        val ms = n / 16
        var sum = 0.0
        for (i in 0 until n) { val v = (pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8); sum += v.toDouble() * v }
        val db = if (n == 0) -99 else (20 * log10(sqrt(sum / n) / 32768.0 + 1e-9)).roundToInt()
        if (db < -50) return JSONObject().put("text", "").put("reason", "静音（${db}dB）").put("skipped", 1).put("ms", ms)
        return JSONObject().put("text", "主播说了约 ${"%.1f".format(ms / 1000.0)} 秒（音量 ${db}dB）").put("ms", ms).put("db", db)
    }

    /** tts：16k 单声道 16-bit PCM 的 WAV 音，每字 120ms，音高随音色变。 */
    fun wav(text: String, voice: String): ByteArray {
        val rate = 16000
        val n = rate * 12 / 100 * text.trim().length.coerceIn(1, 250)
        val f = 180 + (voice.hashCode() and 0xff)
        val o = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        o.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray()).put("fmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) o.putShort((sin(2 * PI * f * i / rate) * 8000).toInt().toShort())
        return o.array()
    }
}
