/*
 * Holds one live-room card as an immutable value and converts it to and from the JSONObject that
 * RoomStore keeps in its stored array. json() writes short keys, and of() reads the same keys
 * back, falling back to the constructor defaults for any absent key.
 */
package com.daldania.bozhu.core

import org.json.JSONObject

/** 直播间卡片。一台手机存很多直播间，各自带话术列表 + 累计直播时长。 */
data class Room(
    val id: Long = 0L,          // 卡片唯一 id（新建时取现有最大 id+1）
    val name: String = "",      // 备注名
    val slot: Int = 0,          // 稳定编号（1号、2号…建后不变，排序用它）
    val platform: String = "douyin",   // 平台，默认 douyin
    val carrier: String = "groupon",   // 载体，默认 groupon(团购)
    val voicePick: String = "auto",    // 本直播间音色
    val scriptRaw: String = "",        // 话术原文
    val scriptMode: String = "split",  // 话术模式，默认 split(每行一句)
    val lines: Int = 0,                // 话术条数
    val roomUrl: String = "",          // 直播间地址/口令
    val totalSec: Long = 0L,    // 累计直播秒数（结束直播时累加）
    val createdAt: Long = 0L,
    val lastAt: Long = 0L,
) {
    /**
     * Several keys differ from the property names (voice, raw, mode, url, total, created, last),
     * so a key renamed here must also be renamed in of(), or stored rooms read back with defaults.
     */
    fun json(): JSONObject = JSONObject().apply {
        put("id", id); put("name", name); put("slot", slot); put("platform", platform)
        put("carrier", carrier); put("voice", voicePick); put("raw", scriptRaw)
        put("mode", scriptMode); put("lines", lines); put("url", roomUrl)
        put("total", totalSec); put("created", createdAt); put("last", lastAt)
    }

    companion object {
        /**
         * Script text read back goes through RoomStore.plainScript, so a script saved as JSON with
         * data.points returns as plain lines, while json() writes scriptRaw unchanged.
         */
        fun of(o: JSONObject) = Room(
            id = o.optLong("id", 0L),
            name = o.optString("name", ""),
            slot = o.optInt("slot", 0),
            platform = o.optString("platform", "douyin"),
            carrier = o.optString("carrier", "groupon"),
            voicePick = o.optString("voice", "auto"),
            scriptRaw = RoomStore.plainScript(o.optString("raw", "")),   // JSON 形式的话术统一解成纯文本
            scriptMode = o.optString("mode", "split"),
            lines = o.optInt("lines", 0),
            roomUrl = o.optString("url", ""),
            totalSec = o.optLong("total", 0L),
            createdAt = o.optLong("created", 0L),
            lastAt = o.optLong("last", 0L),
        )
    }
}
