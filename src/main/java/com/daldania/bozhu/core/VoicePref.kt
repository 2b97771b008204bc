/*
 * Holds the one voice choice for the process as a pick string and the mode, voice and cloneId
 * fields derived from it. Callers set the pick through load or apply, which parses it once.
 * applyTo then writes those fields into a request JSON, and label, shortLabel and cacheKey read
 * them back. Voice groups come from the bootstrap JSON when it has any, and from the bundled list
 * otherwise. groups() also fills the code-to-name map that nameOf searches before the bundled
 * list.
 */
package com.daldania.bozhu.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * 声音选择（单例，保存当前 pick 及其派生状态）。
 *
 * pick 取值：
 *  - `auto`              跟随服务端默认（不干预）
 *  - `device`            系统语音（本机朗读，零成本）→ mode=device
 *  - `builtin:{code}`    某个内置音色 → mode=server、voice={code}
 *  - `clone:{id}`        用户克隆音色 → mode=server、cloneId={id}
 *
 * applyTo(root)：auto 不改；其余确保 root["tts"] 是个 object，并写入非空的 mode/voice。
 */
object VoicePref {

    // ─────────────────────────── pick 前缀常量 ───────────────────────────

    const val AUTO = "auto"
    /**
     * Matched exactly by apply, label and shortLabel, unlike the two prefixes below, which are
     * matched with startsWith.
     */
    const val DEVICE = "device"
    /**
     * Keeps the trailing colon, so removePrefix leaves only the code, e.g. "builtin:Cherry" gives
     * "Cherry".
     */
    const val BUILTIN = "builtin:"
    const val CLONE = "clone:"

    // ─────────────────────────── 试听文案 ───────────────────────────

    /** 试听音色时朗读的文本。 */
    const val PREVIEW_TEXT = "欢迎来到直播间，这款是我们店里卖得最好的，今天下单还有赠品。"

    // ─────────────────────────── 状态（经 load(prefs) 注入） ───────────────────────────

    @Volatile var raw: String = AUTO; private set
    /** device|server（applyTo 写入 tts.mode）；空 = 跟随服务端默认。 */
    @Volatile var mode: String = ""
    /** 内置音色 code；builtin 才有。 */
    @Volatile var voice: String = ""
    /** 克隆音色 id；clone 才有（缓存键用它）。 */
    @Volatile var cloneId: Int = 0
    /** 克隆音色显示名；缺省走「我的克隆音色（#id）」。 */
    @Volatile var cloneLabel: String = ""

    /**
     * True for any raw other than "auto", including strings that apply did not recognize and left
     * with an empty mode.
     */
    val picked: Boolean get() = raw != AUTO

    /** 从 Prefs 读入。 */
    fun load(p: Prefs) { apply(p.voicePick) }

    /** 解析 pick：派生 mode（哪条 TTS 路径）+ voice/cloneId（目标）。auto 或未识别 → 全留空（跟随服务端默认）。 */
    fun apply(pick: String) {
        // Blank or whitespace-only input becomes AUTO. Other input is trimmed, e.g. " device "
        // becomes "device".
        raw = pick.trim().ifEmpty { AUTO }
        // Clears every derived field first so nothing from the previous pick survives; switching
        // builtin to device must not leave a voice for applyTo to write. cloneLabel is cleared
        // too, so a caller has to set it after apply.
        mode = ""; voice = ""; cloneId = 0; cloneLabel = ""
        when {
            raw == DEVICE -> mode = "device"
            // A bare "builtin:" keeps that raw, so picked is true, but mode and voice stay empty.
            raw.startsWith(BUILTIN) -> { val c = raw.removePrefix(BUILTIN); if (c.isNotEmpty()) { mode = "server"; voice = c } }
            // Only a positive integer id counts: "clone:12" sets cloneId 12, while "clone:abc" or
            // "clone:-3" falls back to 0 and sets nothing.
            raw.startsWith(CLONE) -> { val id = raw.removePrefix(CLONE).toIntOrNull() ?: 0; if (id > 0) { mode = "server"; cloneId = id } }
            // auto / 未识别 → 留空，服务端默认
        }
    }

    /**
     * 把本机偏好覆盖进 root["tts"]：
     *   auto          不动
     *   device        覆盖 mode=device
     *   builtin:{c}   覆盖 mode=server + voice={c}
     *   clone:{n}     覆盖 mode=server
     * 若 root 没带 tts 对象则补一个空的再写。
     */
    fun applyTo(root: JSONObject): JSONObject {
        if (raw == AUTO) return root
        // optJSONObject yields null when "tts" is missing or is not an object, and in both cases a
        // fresh object is put in its place.
        val tts = root.optJSONObject("tts") ?: JSONObject().also { root.put("tts", it) }
        // Only non-empty fields overwrite, so server values for keys left empty here stay as they
        // were. A clone pick writes mode only.
        if (mode.isNotEmpty()) tts.put("mode", mode)
        if (voice.isNotEmpty()) tts.put("voice", voice)
        return root
    }

    /** 顶部固定行展示名（一行）。builtin → 内置名表查；找不到用泛称。 */
    fun label(): String = when {
        raw == DEVICE -> "系统语音（本机朗读，零成本）"
        // When no name is found the code itself is shown, e.g. "内置音色 Cherry".
        raw.startsWith(BUILTIN) -> nameOf(voice) ?: "内置音色 $voice"
        // cloneLabel, if one was set after apply, wins over the "#id" form.
        raw.startsWith(CLONE) -> cloneLabel.ifEmpty { "我的克隆音色（#$cloneId）" }
        else -> "跟随服务端默认"
    }

    /** 胶囊短文：device→「系统」 builtin→name[:5] clone→「我的克隆」 auto→「默认」。 */
    fun shortLabel(): String = when {
        raw == DEVICE -> "系统"
        raw.startsWith(CLONE) -> "我的克隆"
        // Cut to five characters, e.g. "龙安欢 · 欢脱元气女" becomes "龙安欢 ·".
        raw.startsWith(BUILTIN) -> (nameOf(voice) ?: "内置").let { if (it.length > 5) it.take(5) else it }
        else -> "默认"
    }

    // ─────────────────────────── 音色分组（服务端下发优先 / bundled 降级） ───────────────────────────

    /** 从 bootstrapJson 解析 tts.voices（[{group, items:[…]}, …]）；为空/解析失败 → bundled FALLBACK_GROUPS。
     * 解析到内容时同时缓存 code→name 供 nameOf() 查。 */
    fun groups(bootstrapJson: String): List<VoiceGroup> {
        val out = mutableListOf<VoiceGroup>()
        // runCatching swallows JSON errors. Groups added before a failure stay in out, so a partly
        // broken array still yields its earlier groups.
        runCatching {
            // Leaving the block early keeps out empty, which selects FALLBACK_GROUPS below.
            val tts = JSONObject(bootstrapJson).optJSONObject("tts") ?: return@runCatching
            val arr = tts.optJSONArray("voices") ?: return@runCatching
            for (i in 0 until arr.length()) {
                val g = arr.optJSONObject(i) ?: continue
                val title = g.optString("group", "")
                val items = mutableListOf<VoiceItem>()
                // A group without an "items" array is skipped entirely.
                val ia = g.optJSONArray("items") ?: continue
                for (j in 0 until ia.length()) {
                    val it = ia.optJSONObject(j) ?: continue
                    // Items without a code are dropped, since the code is the key used by nameOf
                    // and by builtin picks.
                    val code = it.optString("code", ""); if (code.isEmpty()) continue
                    // hot is true only when the value is exactly 1. A missing name falls back to
                    // the code and a missing tier to "free".
                    items += VoiceItem(
                        code, it.optString("name", code), it.optString("tip", ""),
                        it.optInt("hot", 0) == 1,
                        it.optString("hourlyText", ""),
                        it.optString("tier", "free"),
                        it.optString("surchargeText", "")
                    )
                }
                // Groups with no usable item are dropped, and an empty title becomes "音色".
                if (items.isNotEmpty()) out += VoiceGroup(title.ifEmpty { "音色" }, items)
            }
        }
        // FALLBACK_GROUPS is returned when nothing parsed, but it is not written into knownNames.
        val groups = out.ifEmpty { FALLBACK_GROUPS }
        // 只有真解析到分组才刷新 code→name 缓存；否则保留原缓存。
        if (out.isNotEmpty()) knownNames = groups.flatMap { it.items }.associate { it.code to it.name }
        return groups
    }

    /** code→显示名：先查 groups() 缓存，再回落到 bundled FALLBACK_GROUPS。 */
    fun nameOf(code: String): String? {
        // An empty code gives null, so label shows its generic builtin text.
        if (code.isEmpty()) return null
        // Names from the last successful groups() call take priority over the bundled ones.
        knownNames[code]?.let { return it }
        // Flattens and scans the bundled list on each call that misses the cache.
        return FALLBACK_GROUPS.flatMap { it.items }.firstOrNull { it.code == code }?.name
    }

    // ─────────────────────────── 持久化辅助 ───────────────────────────

    /** 缓存键：clone 用 "c{id}"；builtin 用 "v{voice.hashCode()}"；其余 "d"。 */
    fun cacheKey(): String = if (cloneId > 0) "c$cloneId" else if (voice.isNotEmpty()) "v${voice.hashCode()}" else "d"

    /** JSON 数组串 → Set<String>（跳过空串；解析失败时返回已读到的部分）。 */
    fun badSet(rawJson: String): Set<String> {
        // Duplicates in the array collapse into one entry.
        val out = mutableSetOf<String>()
        runCatching {
            // Input that is not a JSON array throws here and returns the empty set.
            val a = JSONArray(rawJson)
            for (i in 0 until a.length()) { val v = a.optString(i, ""); if (v.isNotEmpty()) out += v }
        }
        return out
    }

    /** Set<String> → JSON 数组串。 */
    fun badJson(set: Set<String>): String { val a = JSONArray(); set.forEach { a.put(it) }; return a.toString() }

    // ─────────────────────────── 内置音色（bootstrap 未下发时的降级） ───────────────────────────

    val FALLBACK_GROUPS: List<VoiceGroup> = listOf(
        VoiceGroup(
            "直播带货 · 带感情（推荐 · 像真人主播）", listOf(
                VoiceItem("longanhuan_v3.1", "龙安欢 · 欢脱元气女", "元气欢脱，气氛组首选，喊关注/逼单", hot = true, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("yuxiaoyun_v3.1", "于小云 · 温柔邻家女", "温柔亲切，适合讲品牌/陪伴/护肤美妆", hot = true, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("yunhuanhuan_v3.1", "云欢欢 · 甜美活力女", "甜美有活力，适合服饰/食品/年轻向", hot = true, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("longanlingxin_v3.1", "龙安灵犀 · 知性主播女", "知性干练，适合数码/家居/知识带货", hot = true, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("longlaotie_v3.1", "龙老铁 · 东北直率男", "东北口音接地气，适合下沉市场/老铁场", hot = true, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("longyan_v3.1", "龙炎 · 热血喊单男", "热血有爆发力，适合憋单逼单/激情场", hot = true, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("qiaoxiaojiao_v3.1", "俏小娇 · 俏皮撒娇女", "俏皮灵动，适合互动/撒娇式带货", hot = false, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("xiaxiaochen_v3.1", "夏小晨 · 清新少女", "清新自然，适合文艺/生活好物", hot = false, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("longanfengyue_v3.1", "龙安风月 · 成熟御姐", "成熟有气场，适合珠宝/高端品类", hot = false, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("xunanchuan_v3.1", "寻南川 · 温柔叙事女", "擅长讲故事，适合品牌故事/情感带货", hot = false, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("wenhuaiqing_v3.1", "闻怀清 · 温婉书香女", "温婉知礼，适合图书/文化/母婴", hot = false, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("anxiaolan_v3.1", "安小岚 · 清爽邻家女", "清爽自然，适合日常陪伴/生活好物", hot = false, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("xuxiaoqiao_v3.1", "徐小乔 · 活力俏皮女", "活泼俏皮，适合年轻潮流品类", hot = false, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("anmingyuan_v3.1", "安明远 · 稳重男声", "沉稳可信，适合家电/汽车/母婴", hot = false, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("longshao_v3.1", "龙少 · 阳光大男孩", "阳光活力，适合数码潮玩/运动", hot = false, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("longcheng_v3.1", "龙成 · 磁性稳重男", "磁性沉稳，适合品牌/高端/汽车", hot = false, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("longyue_v3.1", "龙跃 · 明快青年男", "明快清爽，适合食品/日化/快消", hot = false, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("longjin_v3.1", "龙璟 · 儒雅男声", "儒雅温和，适合文化/茶叶/养生", hot = false, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("longshu_v3.1", "龙书 · 沉静男声", "沉静耐听，适合夜间场/陪伴", hot = false, hourlyText = "约 ¥0.33/小时"),
                VoiceItem("longtian_v3.1", "龙天 · 大气男声", "大气磅礴，适合大促/开场/气势场", hot = false, hourlyText = "约 ¥0.33/小时"),
            )
        ),
        VoiceGroup(
            "通用播报（已含在时长费里）", listOf(
            VoiceItem("Cherry", "Cherry", "阳光友好最万金油，但偏播报腔", hot = false),
            VoiceItem("Serena", "Serena", "温柔知性，适合讲品牌故事", hot = false),
            VoiceItem("Chelsie", "Chelsie", "二次元甜妹，年轻向", hot = false),
            VoiceItem("Ethan", "Ethan", "阳光温暖男声", hot = false),
            VoiceItem("Kai", "Kai", "低沉男声，适合夜间场", hot = false),
            VoiceItem("Moon", "Moon", "硬朗男声", hot = false),
        )),
        // 旧配置音色（无情感），作兜底保留。
        VoiceGroup(
            "经典带货（无情感 · 老配置兜底）", listOf(
            VoiceItem("longanhuan", "龙安欢 · 欢脱元气女", "老 v3 音色，无情感", hot = false),
            VoiceItem("longfei_v3", "龙飞 · 热血磁性男", "老 v3 音色，无情感", hot = false),
            VoiceItem("longyingxiao_v3", "龙应笑 · 清甜推销女", "老 v3 音色，无情感", hot = false),
            VoiceItem("longanhuan_v3", "龙安欢V3（可方言）", "老 v3 音色，无情感", hot = false),
            VoiceItem("longanyun_v3", "龙安昀 · 居家暖男", "老 v3 音色，无情感", hot = false),
            VoiceItem("longlaotie_v3", "龙老铁 · 东北直率男", "老 v3 音色，无情感", hot = false),
        ))
    )

    /** FALLBACK_GROUPS 扁平化后的 (code, name) 列表。 */
    val BUILTIN_VOICES: List<Pair<String, String>> = FALLBACK_GROUPS.flatMap { g -> g.items.map { it.code to it.name } }

    /** code→显示名缓存：groups() 解析到 bootstrap 分组后填入；未填时 nameOf 回落到 FALLBACK_GROUPS。 */
    @Volatile private var knownNames: Map<String, String> = emptyMap()
}
