/*
 * Turns one JSON object into read-only live-session settings, computing every public value once in
 * the constructor. The values come from the root, its settings and tts sub-objects, and the
 * scene_script block. Absent or wrongly typed fields take the opt-method fallback, and several
 * numbers are clamped into fixed ranges. Scene text passes through one cleaning step that strips
 * placeholders, and list fields drop blank entries. scriptsOf and group look up entries in the
 * parsed lists, and empty() gives an all-default instance.
 */
package com.daldania.bozhu.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsed live config. Missing fields fall back to defaults.
 */
class LiveConfig(private val root: JSONObject) {

    /**
     * An empty fallback lets each lookup below return its default without a null check; these two
     * must stay above the properties that read them, since initializers run top to bottom.
     */
    private val settings: JSONObject = root.optJSONObject("settings") ?: JSONObject()
    private val tts: JSONObject = root.optJSONObject("tts") ?: JSONObject()

    /**
     * A missing anchor object gives id 0 and an empty name.
     */
    val anchorId: Int = root.optJSONObject("anchor")?.optInt("id", 0) ?: 0
    val anchorName: String = root.optJSONObject("anchor")?.optString("name", "") ?: ""
    val mode: String = root.optString("mode", "script")
    /**
     * Integer flags are true only when exactly 1, so llm_ready 2 gives false, while ai_label is
     * true when absent.
     */
    val llmReady: Boolean = root.optInt("llm_ready", 0) == 1
    val creditSeconds: Int = root.optInt("credit_seconds", 0)
    val aiLabel: Boolean = root.optInt("ai_label", 1) == 1
    val lineEvo: Boolean = root.optInt("line_evo", 0) == 1

    /**
     * True whenever the key exists, even with an empty value, which separates an absent key from
     * an empty businessMode.
     */
    val bizSupported: Boolean = root.has("business_mode")
    val businessMode: String = root.optString("business_mode", "")
    val bizDirty: Boolean = root.optInt("biz_dirty", 0) == 1
    /**
     * Takes the name of the first biz_modes entry whose code equals businessMode, or empty text
     * when there is no array or no match.
     */
    val bizLabel: String = root.optJSONArray("biz_modes")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .firstOrNull { it.optString("code") == businessMode }?.optString("name")
    } ?: ""

    val ttsMode: String = tts.optString("mode", "server")
    val ttsVoice: String = tts.optString("voice", "")
    /**
     * Non-numeric, NaN or non-positive speeds fall back to 1.6, and other values are clamped, so
     * 3.0 becomes 2.0 and 0.5 becomes 0.8.
     */
    val ttsSpeed: Double = tts.optDouble("speed", 1.6).let { if (it.isNaN() || it <= 0) 1.6 else it.coerceIn(0.8, 2.0) }
    /**
     * Clamped to 100..300, so 50 reads as 100.
     */
    val ttsBoost: Int = tts.optInt("boost", 100).coerceIn(100, 300)

    val silenceMs: Int = settings.optInt("silence_ms", 500)
    val turnTakeMs: Int = settings.optInt("turn_take_ms", 900)
    val turnTakeMaxMs: Int = settings.optInt("turn_take_max_ms", 8000)
    /**
     * Only these two timings are clamped, so asr_tail_ms 100 becomes 300 and seg_max_ms 60000
     * becomes 30000; the other settings pass through as given.
     */
    val asrTailMs: Int = settings.optInt("asr_tail_ms", 1200).coerceIn(300, 3000)
    val segMaxMs: Int = settings.optInt("seg_max_ms", 12000).coerceIn(4000, 30000)
    val minIntervalMs: Int = settings.optInt("min_interval_ms", 1000)
    val maxSpeakMs: Int = settings.optInt("max_speak_ms", 20000)
    val vadThreshold: Int = settings.optInt("vad_threshold", 10)
    val bargeInMs: Int = settings.optInt("barge_in_ms", 150)
    val ctxSeconds: Int = settings.optInt("ctx_seconds", 45)
    val autoStart: Boolean = settings.optInt("auto_start", 1) == 1
    val loopRequired: Boolean = settings.optInt("loop_required", 1) == 1

    val scripts: List<ScriptItem> = root.optJSONArray("scripts")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.run {
            // Non-object entries are skipped, weight defaults to 5, and scripts with empty content
            // are removed after they are built.
            ScriptItem(optInt("id", 0), optInt("group_id", 0), optString("content", ""), optInt("weight", 5))
        } }.filter { it.content.isNotEmpty() }
    } ?: emptyList()

    val groups: List<ScriptGroup> = root.optJSONArray("groups")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.run {
            // Unlike scripts, groups are kept even with empty names.
            ScriptGroup(optInt("id", 0), optString("name", ""), optString("category", "selling"),
                optInt("product_id", 0), optInt("priority", 5))
        } }
    } ?: emptyList()

    val triggers: List<TriggerWord> = root.optJSONArray("triggers")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o ->
            val w = o.optString("word", "")
            // Triggers without a word are dropped, and cooldown defaults to 30.
            if (w.isEmpty()) null else TriggerWord(w, o.optInt("group_id", 0), o.optInt("cooldown", 30))
        } }
    } ?: emptyList()

    // ── 场控脚本 scene_script：优先取 data 子对象，否则兼容直接平铺的结构 ──
    private val sceneData: JSONObject? = root.optJSONObject("scene_script")?.let { ss ->
        ss.optJSONObject("data") ?: if (ss.has("open") || ss.has("points") || ss.has("welcomes") || ss.has("qa") || ss.has("interact")) ss else null
    }

    /** 清洗场控文案里的动态变量占位：{n} 替换成可读占位，其余 {xxx} 抹掉。 */
    private fun cleanVar(s: String): String {
        // Trimming first makes whitespace-only input return empty text, which callers then filter
        // out.
        val t = s.trim()
        if (t.isEmpty()) return ""
        // Removes braces holding up to 12 non-brace characters, so "{tag} Welcome" becomes
        // "Welcome" after the final trim; longer placeholders stay.
        return t.replace("{n}", "朋友").replace(Regex("\\{[^{}]{0,12}\\}"), "").trim()
    }

    /**
     * A missing scene block or key yields empty text.
     */
    private fun sceneText(key: String): String = cleanVar(sceneData?.optString(key, "") ?: "")

    private fun sceneLines(key: String): List<String> {
        // Lines that are empty after cleaning are dropped.
        val arr = sceneData?.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { cleanVar(arr.optString(it, "")) }.filter { it.isNotEmpty() }
    }

    /** 任一场控脚本非空则有内容可播。 */
    fun getSceneReady(): Boolean = sceneOpen.isNotEmpty() || scenePoints.isNotEmpty() || sceneWelcomes.isNotEmpty()
        || sceneGuide.isNotEmpty() || sceneQa.isNotEmpty() || sceneInteract.isNotEmpty()

    /**
     * Reads sceneData, which must already be set, so it has to stay declared above these
     * properties.
     */
    val sceneOpen: String = sceneText("open")
    val sceneWelcomes: List<String> = sceneLines("welcomes")
    val scenePoints: List<String> = sceneLines("points")
    val sceneInteract: List<String> = sceneLines("interact")
    val sceneGuide: String = sceneText("guide")
    val sceneClose: String = sceneText("close")
    /** Q→A 对儿，答案为空的跳过。 */
    val sceneQa: List<Pair<String, String>> = sceneData?.optJSONArray("qa")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.run {
            // The question may be empty after cleaning; only an empty answer discards the pair.
            val q = cleanVar(optString("q", "")); val a = cleanVar(optString("a", ""))
            if (a.isEmpty()) null else q to a
        } }
    } ?: emptyList()
    /** 多条表达变体，每组去重后至少两条才保留。 */
    val sceneVariants: List<List<String>> = sceneData?.optJSONArray("variants")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONArray(it)?.let { inner ->
            val xs = (0 until inner.length()).map { cleanVar(inner.optString(it, "")) }
                .filter { s2 -> s2.isNotEmpty() }.distinct()
            // Duplicates are removed after cleaning, so ["a", "a", "{x}"] collapses to one line
            // and the group is discarded.
            if (xs.size >= 2) xs else null
        } }
    } ?: emptyList()
    /** 限制在 0..20。 */
    val rewriteEveryN: Int = settings.optInt("rewrite_every_n", 3).coerceIn(0, 20)
    /** 限制在 0..200。 */
    val sceneRegenPlays: Int = settings.optInt("scene_regen_plays", 5).coerceIn(0, 200)

    /** Product facts as key to value-with-unit pairs; entries with an empty key are skipped. */
    val facts: List<Pair<String, String>> = root.optJSONArray("facts")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.run {
            // The unit is appended with no separator, so fvalue 500 and unit g give 500g.
            val k = optString("fkey", ""); val v = optString("fvalue", "") + optString("unit", "")
            if (k.isEmpty()) null else k to v
        } }
    } ?: emptyList()

    /**
     * Scans the whole list on each call, and an unknown id yields an empty list.
     */
    fun scriptsOf(groupId: Int) = scripts.filter { it.groupId == groupId }
    /**
     * If ids repeat, the first match wins; returns null when there is no match.
     */
    fun group(id: Int) = groups.firstOrNull { it.id == id }

    companion object {
        /**
         * Every field holds its default here, for example mode script and ttsSpeed 1.6.
         */
        fun empty() = LiveConfig(JSONObject())
    }
}
