/*
 * Stores every room card as one JSON array string in private SharedPreferences, alongside the
 * active room id and the start time of the current broadcast. all() parses the whole array on each
 * read and saveAll() replaces it on each write, so upsert, delete and finishActive each read,
 * change and rewrite the full list. markStart sets the active room and start time, and
 * finishActive clears the start time and adds the elapsed seconds to that room's totalSec.
 */
package com.daldania.bozhu.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * 直播间卡片仓库（SharedPreferences 存 JSON 数组）。
 */
class RoomStore(ctx: Context) {
    /**
     * Using the application context keeps a passed-in Activity from being held by the store.
     */
    private val sp = ctx.applicationContext.getSharedPreferences("bozhu", Context.MODE_PRIVATE)
    private val K_ROOMS = "rooms_json"
    private val K_ACTIVE = "room_active_id"
    private val K_START = "room_start_at"

    // ── CRUD ──
    fun all(): List<Room> {                 // 最后编辑时间倒序，其次创建时间倒序
        val raw = sp.getString(K_ROOMS, "[]") ?: "[]"
        val out = ArrayList<Room>()
        // An unparsable stored string yields an empty list, and array entries that are not objects
        // are skipped.
        try { val a = JSONArray(raw); for (i in 0 until a.length()) a.optJSONObject(i)?.let { out.add(Room.of(it)) } } catch (_: Exception) {}
        return out.sortedWith(byLastThenCreated())
    }
    /**
     * sortedBy is stable, so rooms sharing a slot keep their recency order; slots 2, 0, 1 sort as
     * 1, 2, 0.
     */
    fun allBySlot(): List<Room> = all().sortedBy { if (it.slot <= 0) Int.MAX_VALUE else it.slot }   // 列表按编号排，无编号的排最后
    fun count(): Int = all().size
    fun get(id: Long): Room? = all().firstOrNull { it.id == id }
    fun saveAll(list: List<Room>) {
        val a = JSONArray(); list.forEach { a.put(it.json()) }
        sp.edit().putString(K_ROOMS, a.toString()).apply()
    }
    /**
     * 下一个建卡的稳定编号：现有最大 slot+1（删卡后不复用）；没有卡片时从 1 开始。
     */
    fun nextSlot(): Int = nextSlotOf(all())
    fun upsert(r: Room): Room {
        val rooms = all().toMutableList()
        val now = System.currentTimeMillis()
        val out = if (r.id > 0) {                 // 更新
            val idx = rooms.indexOfFirst { it.id == r.id }
            // An explicit slot wins, then the stored card's slot; an id not yet stored gets the
            // next slot.
            val slot = when { r.slot > 0 -> r.slot; idx >= 0 -> rooms[idx].slot; else -> nextSlot() }   // 编号建后不变（手填则尊重）
            val x = r.copy(slot = slot,
                createdAt = if (r.createdAt > 0) r.createdAt else (if (idx >= 0) rooms[idx].createdAt else now),
                lastAt = now)
            if (idx >= 0) rooms[idx] = x else rooms.add(x); x
        } else {                                  // 新建：id=最大 id+1，并取下一个编号
            // The new id is the largest id plus one: ids 3 and 7 give 8, and no rooms give 1.
            val x = r.copy(id = (rooms.maxOfOrNull { it.id } ?: 0L) + 1L, slot = if (r.slot > 0) r.slot else nextSlot(),
                createdAt = if (r.createdAt > 0) r.createdAt else now, lastAt = now)
            rooms.add(x); x
        }
        saveAll(rooms)
        return out
    }
    fun delete(id: Long) {
        saveAll(all().filter { it.id != id })
        // Dropping the active id makes active() return null for the deleted room.
        if (activeId() == id) sp.edit().remove(K_ACTIVE).apply()
    }

    // ── 当前开播 ──
    fun activeId(): Long = sp.getLong(K_ACTIVE, 0L)
    fun active(): Room? = activeId().takeIf { it > 0 }?.let { get(it) }
    /** 记激活直播间（不计时）。 */
    fun setActive(id: Long) { sp.edit().putLong(K_ACTIVE, id).apply() }
    /** 记激活 + 起计时。 */
    fun markStart(id: Long) { setActive(id); sp.edit().putLong(K_START, System.currentTimeMillis()).apply() }
    /** 结束直播：给当前激活直播间累加本场时长，返回本场秒数（0=无计时）。 */
    fun finishActive(): Long {
        // The start time is removed before any check, so a second call returns 0 and a session is
        // not added twice.
        val s = sp.getLong(K_START, 0L); sp.edit().remove(K_START).apply()
        if (s <= 0) return 0
        // Whole seconds, truncated: a start of 1000 ms and a now of 91900 ms give 90.
        val sec = (System.currentTimeMillis() - s) / 1000
        if (sec <= 0) return 0
        val id = activeId(); if (id <= 0) return 0
        val rooms = all().toMutableList(); val i = rooms.indexOfFirst { it.id == id }
        if (i < 0) return 0
        rooms[i] = rooms[i].copy(totalSec = rooms[i].totalSec + sec, lastAt = System.currentTimeMillis())
        saveAll(rooms)
        return sec
    }
    /** 正在计时时返回激活直播间 id，否则返回 0。 */
    fun timingId(): Long = if (sp.getLong(K_START, 0L) > 0) activeId() else 0L

    companion object {
        // 下一个编号：最大 slot+1；没有卡片→1
        fun nextSlotOf(rooms: List<Room>): Int {
            // Slots 3 and 5 give 6; an empty list or only zero slots give 1.
            val m = rooms.maxOfOrNull { it.slot } ?: 0
            return if (m > 0) m + 1 else 1
        }
        // 最后编辑时间倒序，相同时按创建时间倒序
        private fun byLastThenCreated() =
            compareByDescending<Room> { it.lastAt }.thenByDescending { it.createdAt }
        /**
         * 话术若是 JSON（data.points 数组），只摘出非空的 points 一行一句拼成纯文本；
         * 不是 JSON、解析失败或没有内容时原样返回。
         */
        fun plainScript(raw: String): String {
            // Text not starting with a brace is returned untrimmed and unchanged.
            val t = raw.trim(); if (!t.startsWith("{")) return raw
            return try {
                val pts = JSONObject(t).optJSONObject("data")?.optJSONArray("points") ?: return raw
                if (pts.length() == 0) return raw
                // Empty points are skipped, so points "a", "" and "b" become "a" and "b" on two
                // lines.
                val sb = StringBuilder(); for (i in 0 until pts.length()) { val s = pts.optString(i, ""); if (s.isNotEmpty()) { if (sb.isNotEmpty()) sb.append('\n'); sb.append(s) } }
                if (sb.isEmpty()) raw else sb.toString()
            } catch (_: Exception) { raw }
        }
        /** 累计时长展示：≥1h 用 h（2 位小数），否则分钟 */
        fun hours(sec: Long): String = if (sec <= 0) "0h" else {
            val h = sec / 3600.0
            // Locale.US keeps the decimal point a dot; 5400 s gives 1.50h, 3599 s gives 59 分, and
            // 30 s is raised to 1 分.
            if (h >= 1) "%.2fh".format(Locale.US, h) else "${(sec / 60).coerceAtLeast(1)} 分"
        }
    }
}
