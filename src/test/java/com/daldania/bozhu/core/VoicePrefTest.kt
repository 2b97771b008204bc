/*
 * Drives the VoicePref singleton through each kind of pick string: device, builtin:code, clone:id
 * and blank. For each it checks the tts overrides that applyTo writes into a config root and the
 * label it shows. The state is global, so every step calls apply first to set it.
 */
package com.daldania.bozhu.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class VoicePrefTest {
    /** apply 派生 mode/voice/cloneId，换 pick 时旧值清空；applyTo 只覆盖非空项；label 随 pick。 */
    @Test fun pickDrivesTtsOverride() {
        VoicePref.apply("device")
        // Even when tts is a plain string, applyTo replaces it with an object that holds mode.
        assertEquals("device", VoicePref.applyTo(JSONObject("""{"tts":"x"}""")).getJSONObject("tts").getString("mode"))
        assertEquals("系统语音（本机朗读，零成本）", VoicePref.label())

        // The pick is trimmed before its prefix is split off.
        VoicePref.apply(" builtin:longanhuan_v3.1 ")
        val b = VoicePref.applyTo(JSONObject("""{"tts":{"voice":"old","speed":1.2}}""")).getJSONObject("tts")
        assertEquals("server", b.getString("mode"))
        assertEquals("longanhuan_v3.1", b.getString("voice"))
        assertEquals(1.2, b.getDouble("speed"), 0.0)
        assertEquals("龙安欢 · 欢脱元气女", VoicePref.label())
        // A code that is not among the known voices falls back to a generic label built from the
        // code.
        VoicePref.apply("builtin:nosuch")
        assertEquals("内置音色 nosuch", VoicePref.label())

        VoicePref.apply("clone:7")
        assertEquals("", VoicePref.voice)
        assertEquals(7, VoicePref.cloneId)
        val c = VoicePref.applyTo(JSONObject("""{"tts":{"voice":"old"}}""")).getJSONObject("tts")
        assertEquals("server", c.getString("mode"))
        // A clone pick clears voice, so the voice already in the config is left as it was.
        assertEquals("old", c.getString("voice"))
        assertEquals("我的克隆音色（#7）", VoicePref.label())
    }

    @Test fun autoAndBadPicks() {
        VoicePref.apply("  ")
        assertFalse(VoicePref.picked)
        val root = JSONObject()
        assertSame(root, VoicePref.applyTo(root))
        assertFalse(root.has("tts"))
        assertEquals("跟随服务端默认", VoicePref.label())

        // A clone id that is not a number still counts as picked, but it gives cloneId 0. applyTo
        // then writes an empty tts object.
        VoicePref.apply("clone:abc")
        assertTrue(VoicePref.picked)
        assertEquals(0, VoicePref.applyTo(JSONObject()).getJSONObject("tts").length())
        assertEquals("我的克隆音色（#0）", VoicePref.label())
    }
}
