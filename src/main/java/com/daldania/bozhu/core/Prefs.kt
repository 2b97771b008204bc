/*
 * Keeps the app's local state in one private SharedPreferences file named "bozhu" and exposes each
 * key as a typed property. Getters read straight from the store with a fallback default, and
 * setters write one key through apply(). Nothing is cached in fields, so separate Prefs instances
 * see each other's writes. Some setters normalize their input by clamping ranges, trimming URLs,
 * limiting the allowed strings or routing through RoomUrl.extract. clearLogin drops the login keys
 * and the custom-opening keys together, and every other key, such as the device ID and scene data,
 * survives logout.
 */
package com.daldania.bozhu.core

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** 本地持久化：登录态、设备ID、偏好与云端设定缓存。 */
class Prefs(ctx: Context) {
    /**
     * Using the application context means the store does not hold on to an Activity, and the fixed
     * name gives every Prefs object the same backing file.
     */
    private val sp = ctx.applicationContext.getSharedPreferences("bozhu", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = sp.getString("base_url", "https://api.example") ?: "https://api.example"
        set(v) { sp.edit().putString("base_url", v.trim().trimEnd('/')).apply() }

    /**
     * An empty string means "not logged in". isLogged relies on this, and clearLogin resets it by
     * removing the key.
     */
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) { sp.edit().putString("token", v).apply() }

    /** 设备ID：首次读取时生成并落盘，之后保持不变 */
    var deviceId: String
        get() {
            // Both a missing key and an empty stored value fall through to generation, so setting
            // deviceId to "" forces a fresh ID on the next read.
            val cur = sp.getString("device_id", "")
            if (!cur.isNullOrEmpty()) return cur
            // The result is "dv-" plus the first 20 hex characters of a random UUID with its
            // dashes removed, which makes it 23 characters long.
            val nv = "dv-" + UUID.randomUUID().toString().replace("-", "").take(20)
            // apply() updates the in-memory map immediately, so a later read returns this same ID
            // instead of generating a new one.
            sp.edit().putString("device_id", nv).apply()
            return nv
        }
        set(v) { sp.edit().putString("device_id", v).apply() }

    var userName: String
        get() = sp.getString("user_name", "") ?: ""
        set(v) { sp.edit().putString("user_name", v).apply() }

    var loginName: String
        get() = sp.getString("login_name", "") ?: ""
        set(v) { sp.edit().putString("login_name", v).apply() }

    /**
     * Reads 0 when the key was never written. clearLogin does not remove it.
     */
    var anchorId: Int
        get() = sp.getInt("anchor_id", 0)
        set(v) { sp.edit().putInt("anchor_id", v).apply() }

    /** 循环灌演要求（默认 true） */
    var loopRequired: Boolean
        get() = sp.getBoolean("loop_required", true)
        set(v) { sp.edit().putBoolean("loop_required", v).apply() }

    /**
     * Reads 0 until something stores a score.
     */
    var lastLoopScore: Int
        get() = sp.getInt("loop_score", 0)
        set(v) { sp.edit().putInt("loop_score", v).apply() }

    /** 诊断模式（默认关） */
    var debugMode: Boolean
        get() = sp.getBoolean("debug_mode", false)
        set(v) { sp.edit().putBoolean("debug_mode", v).apply() }

    /** 忙时自动插播（默认开） */
    var autoBarge: Boolean
        get() = sp.getBoolean("auto_barge", true)
        set(v) { sp.edit().putBoolean("auto_barge", v).apply() }

    /** 人说话时麦让位（默认开） */
    var micYield: Boolean
        get() = sp.getBoolean("mic_yield", true)
        set(v) { sp.edit().putBoolean("mic_yield", v).apply() }

    /** 回声闸强度 0..2（默认 1） */
    var gateLevel: Int
        get() = sp.getInt("gate_level", 1)
        set(v) { sp.edit().putInt("gate_level", v.coerceIn(0, 2)).apply() }

    /** 云端 bootstrap 缓存 */
    var bootstrapJson: String
        get() = sp.getString("bootstrap", "") ?: ""
        set(v) { sp.edit().putString("bootstrap", v).apply() }
    /**
     * Reads 0 when bootstrap has never been cached, so callers can tell "never fetched" apart from
     * a real stamp.
     */
    var bootstrapAt: Long
        get() = sp.getLong("bootstrap_at", 0L)
        set(v) { sp.edit().putLong("bootstrap_at", v).apply() }

    /** 直播间加载的 URL（读写时都经 RoomUrl.extract 规整） */
    var roomUrl: String
        get() = RoomUrl.extract(sp.getString("room_url", "https://live.douyin.com/") ?: "")
        set(v) { sp.edit().putString("room_url", RoomUrl.extract(v)).apply() }

    /** 直播间显示模式：手机(false, 默认) / 电脑(true) */
    var roomDesktop: Boolean
        get() = sp.getBoolean("room_desktop", false)
        set(v) { sp.edit().putBoolean("room_desktop", v).apply() }

    /** 全屏时自动隐藏浮窗（默认开） */
    var roomAutoHide: Boolean
        get() = sp.getBoolean("room_auto_hide", true)
        set(v) { sp.edit().putBoolean("room_auto_hide", v).apply() }

    /** UI 弹幕自动回复总开关（默认关） */
    var uiDanmu: Boolean
        get() = sp.getBoolean("ui_danmu", false)
        set(v) { sp.edit().putBoolean("ui_danmu", v).apply() }

    /** 朗读弹幕时是否先读用户名（默认开） */
    var readName: Boolean
        get() = sp.getBoolean("danmu_read_name", true)
        set(v) { sp.edit().putBoolean("danmu_read_name", v).apply() }

    /** 弹幕话题感知开关与触发条数（默认 3，范围 2-20） */
    var topicMode: Boolean
        get() = sp.getBoolean("danmu_topic", true)
        set(v) { sp.edit().putBoolean("danmu_topic", v).apply() }
    /**
     * The value is clamped on both read and write. Even a value stored out of range by some other
     * path reads back inside 2..20, so 1 becomes 2 and 50 becomes 20.
     */
    var topicThreshold: Int
        get() = sp.getInt("danmu_topic_n", 3).coerceIn(2, 20)
        set(v) { sp.edit().putInt("danmu_topic_n", v.coerceIn(2, 20)).apply() }

    /** 弹幕朗读模式：every（默认） / interval；写入其他值时存为 every */
    var danmuMode: String
        get() = sp.getString("danmu_mode_v2", "every") ?: "every"
        set(v) { sp.edit().putString("danmu_mode_v2", if (v == "interval") "interval" else "every").apply() }
    /**
     * The value is clamped on both sides, like topicThreshold: writing 1 stores 3, and writing 600
     * stores 300.
     */
    var danmuIntervalSec: Int
        get() = sp.getInt("danmu_interval_sec", 300).coerceIn(3, 300)   // 范围 3-300 秒，默认 300
        set(v) { sp.edit().putInt("danmu_interval_sec", v.coerceIn(3, 300)).apply() }
    /** 弹幕关键词 */
    var danmuKeywords: String
        get() = sp.getString("danmu_keywords", "") ?: ""
        set(v) { sp.edit().putString("danmu_keywords", v).apply() }

    /** 所选音色：auto=自动；否则为具体音色名 */
    var voicePick: String
        get() = sp.getString("voice_pick", "auto") ?: "auto"
        set(v) { sp.edit().putString("voice_pick", v).apply() }
    /** 自动发声屏蔽的音色（JSON 数组） */
    var voiceBad: String
        get() = sp.getString("voice_bad", "[]") ?: "[]"
        set(v) { sp.edit().putString("voice_bad", v).apply() }
    /** 音色页是否手动选过 */
    var voicePicked: Boolean
        get() = sp.getBoolean("voice_picked", false)
        set(v) { sp.edit().putBoolean("voice_picked", v).apply() }
    /** 复刻音列表缓存 JSON */
    var cloneList: String
        get() = sp.getString("clone_list", "[]") ?: "[]"
        set(v) { sp.edit().putString("clone_list", v).apply() }

    /**
     * This depends only on the token being non-empty and does not validate it in any way.
     */
    val isLogged: Boolean get() = token.isNotEmpty()

    /**
     * Reads 0 until the user dismisses an update.
     */
    var updateDismissedCode: Int  // 用户忽略的更新版本号
        get() = sp.getInt("update_dismissed_code", 0)
        set(v) { sp.edit().putInt("update_dismissed_code", v).apply() }
    /**
     * Reads 0 when no check has been recorded.
     */
    var lastUpdateCheckAt: Long  // 上次版本检查时间戳
        get() = sp.getLong("last_update_check_at", 0L)
        set(v) { sp.edit().putLong("last_update_check_at", v).apply() }

    /**
     * Reads 0 when no session has been saved. clearLogin does not remove it.
     */
    var lastSessionId: Int  // 最近一次会话的 session_id
        get() = sp.getInt("last_session_id", 0)
        set(v) { sp.edit().putInt("last_session_id", v).apply() }

    /** 待补报计数 */
    var pendingReport: Int
        get() = sp.getInt("pending_report", 0)
        set(v) { sp.edit().putInt("pending_report", v).apply() }

    /** 运营商资费档（登出不清） */
    var carrier: String
        get() = sp.getString("carrier", "") ?: ""
        set(v) { sp.edit().putString("carrier", v).apply() }

    /** 场景机：行业大类 */
    var sceneType: String
        get() = sp.getString("scene_type", "") ?: ""
        set(v) { sp.edit().putString("scene_type", v).apply() }
    /** 场景机：细分 */
    var sceneSub: String
        get() = sp.getString("scene_sub", "") ?: ""
        set(v) { sp.edit().putString("scene_sub", v).apply() }

    /** 自报场景资料（JSON，登出不清） */
    var sceneFields: String
        get() = sp.getString("scene_fields", "") ?: ""
        set(v) { sp.edit().putString("scene_fields", v).apply() }

    /** 引导问题答案（可空，登出不清） */
    var sceneQuestions: String
        get() = sp.getString("scene_questions", "") ?: ""
        set(v) { sp.edit().putString("scene_questions", v).apply() }

    /** 场景备注（登出不清） */
    var sceneNotes: String
        get() = sp.getString("scene_notes", "") ?: ""
        set(v) { sp.edit().putString("scene_notes", v).apply() }

    /** 场景话术（登出不清） */
    var sceneScript: String
        get() = sp.getString("scene_script", "") ?: ""
        set(v) { sp.edit().putString("scene_script", v).apply() }

    /** scene_meta 缓存（登出不清） */
    var sceneMetaJson: String
        get() = sp.getString("scene_meta", "") ?: ""
        set(v) { sp.edit().putString("scene_meta", v).apply() }

    /** 自定义开场启用标志 */
    var customOn: Boolean
        get() = sp.getBoolean("custom_on", false)
        set(v) { sp.edit().putBoolean("custom_on", v).apply() }

    /** 自定义开场播放模式（默认 "split"） */
    var customMode: String
        get() = sp.getString("custom_mode", "split") ?: "split"
        set(v) { sp.edit().putString("custom_mode", v).apply() }

    /** 选中的自定义开场话术全文 */
    var customText: String
        get() = sp.getString("custom_text", "") ?: ""
        set(v) { sp.edit().putString("custom_text", v).apply() }

    /** 自定义开场话术行数 */ var customLines: Int
        get() = sp.getInt("custom_lines", 0)
        set(v) { sp.edit().putInt("custom_lines", v).apply() }

    /** 服务端房间设置是否已迁移过 */
    var serverRoomMigrated: Boolean
        get() = sp.getBoolean("server_room_migrated", false)
        set(v) { sp.edit().putBoolean("server_room_migrated", v).apply() }

    /**
     * This key is removed by clearLogin, after which it reads 0 again.
     */
    var customAt: Long
        get() = sp.getLong("custom_at", 0L)
        set(v) { sp.edit().putLong("custom_at", v).apply() }

    /** 自定义开场来源（默认空） */
    var customSrc: String
        get() = sp.getString("custom_src", "") ?: ""
        set(v) { sp.edit().putString("custom_src", v).apply() }

    /** 自定义开场选择原因 */
    var customWhy: String
        get() = sp.getString("custom_why", "") ?: ""
        set(v) { sp.edit().putString("custom_why", v).apply() }

    /** 播报音量 0-100（默认 85） */
    var voiceVol: Int
        get() = sp.getInt("voice_vol", 85).coerceIn(0, 100)
        set(v) {
            // Out-of-range writes are clamped before storing, so 120 is saved as 100 and -5 is
            // saved as 0.
            sp.edit().putInt("voice_vol", v.coerceIn(0, 100)).apply()
        }

    /** 已答消息指纹集合（跨重启防重播） */
    var repliedSeen: String
        get() = sp.getString("replied_seen", "") ?: ""
        set(v) {
            // The string is stored verbatim. Its format and size are not checked here.
            sp.edit().putString("replied_seen", v).apply()
        }

    /** 已欢迎 UID 集合（持久化） */
    var welcomedSeen: String
        get() = sp.getString("welcomed_seen", "") ?: ""
        set(v) {
            // This is stored verbatim, like repliedSeen, and it survives clearLogin.
            sp.edit().putString("welcomed_seen", v).apply()
        }

    /** 已到店 UID 集合（持久化） */
    var arrivalSeenStore: String
        get() = sp.getString("arrival_seen_store", "") ?: ""
        set(v) {
            // This is stored verbatim and is not touched by clearLogin.
            sp.edit().putString("arrival_seen_store", v).apply()
        }

    /** 已说条数记录的签名 */
    var spokenCountSig: String
        get() = sp.getString("spoken_count_sig", "") ?: ""
        set(v) {
            // This is stored verbatim, and nothing here ties it to spokenCountStore. Any pairing
            // between the two is up to callers.
            sp.edit().putString("spoken_count_sig", v).apply()
        }

    /** 各档已说条数（JSON） */
    var spokenCountStore: String
        get() = sp.getString("spoken_count_store", "") ?: ""
        set(v) {
            // The JSON is not parsed or validated here. An empty string is returned when nothing
            // has been stored.
            sp.edit().putString("spoken_count_store", v).apply()
        }

    /**
     * All removals go through one editor with one apply(), so readers never see some login keys
     * cleared and others still present. Afterwards isLogged is false, customOn reads false and
     * customMode reads "split". deviceId, anchorId, carrier, the scene fields and the seen-sets
     * keep their values.
     */
    fun clearLogin() {
        sp.edit().remove("token").remove("user_name").remove("login_name")
            .remove("custom_on").remove("custom_mode").remove("custom_text").remove("custom_lines").remove("custom_at").remove("custom_src")
            .apply()
    }
}
