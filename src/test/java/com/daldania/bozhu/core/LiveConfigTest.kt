/*
 * Checks how LiveConfig reads a bootstrap JSONObject: the defaults of an empty config, the ranges
 * its numeric settings are clamped to, and how a scene_script block is cleaned into lines,
 * question-answer pairs and variant groups. Each test builds its own LiveConfig, so the tests
 * share no state.
 */
package com.daldania.bozhu.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveConfigTest {
    @Test fun defaults() {
        val c = LiveConfig.empty()
        assertEquals("script", c.mode)
        assertEquals("server", c.ttsMode)
        assertEquals(1.6, c.ttsSpeed, 0.0)
        assertEquals(100, c.ttsBoost)
        assertEquals(1200, c.asrTailMs)
        assertEquals(12000, c.segMaxMs)
        assertEquals(3, c.rewriteEveryN)
        assertEquals(5, c.sceneRegenPlays)
        assertTrue(c.autoStart && c.loopRequired && c.aiLabel)
        assertFalse(c.llmReady || c.bizSupported || c.getSceneReady())
    }

    @Test fun clamps() {
        // Wraps the tts and settings fragments into one root object. llm_ready is 2 here and must
        // not read as ready, so that flag is not a plain non-zero test.
        fun cfg(tts: String, settings: String) = LiveConfig(JSONObject("""{"llm_ready":2,"tts":$tts,"settings":$settings}"""))
        // Every value here lies below its floor, so each assertion that follows reads the lower
        // bound.
        val lo = cfg("""{"speed":0.5,"boost":50}""", """{"asr_tail_ms":100,"seg_max_ms":1,"rewrite_every_n":-1,"scene_regen_plays":-5}""")
        assertEquals(0.8, lo.ttsSpeed, 0.0)
        assertEquals(100, lo.ttsBoost)
        assertEquals(300, lo.asrTailMs)
        assertEquals(4000, lo.segMaxMs)
        assertEquals(0, lo.rewriteEveryN)
        assertEquals(0, lo.sceneRegenPlays)
        assertFalse(lo.llmReady)
        // Every value here lies above its ceiling, so each assertion that follows reads the upper
        // bound.
        val hi = cfg("""{"speed":3.0,"boost":500}""", """{"asr_tail_ms":9999,"seg_max_ms":99999,"rewrite_every_n":99,"scene_regen_plays":999}""")
        assertEquals(2.0, hi.ttsSpeed, 0.0)
        assertEquals(300, hi.ttsBoost)
        assertEquals(3000, hi.asrTailMs)
        assertEquals(30000, hi.segMaxMs)
        assertEquals(20, hi.rewriteEveryN)
        assertEquals(200, hi.sceneRegenPlays)
        // A speed of 0 is not raised to the 0.8 floor. It falls back to the 1.6 default, so zero
        // counts as unset.
        assertEquals(1.6, cfg("""{"speed":0}""", "{}").ttsSpeed, 0.0)
    }

    /** data 子对象优先，平铺也认；{n}→朋友，其它占位抹掉；空行、空答案、不足两条的变体丢掉。 */
    @Test fun sceneScript() {
        // Only 卖点一 survives in points: the blank entry goes, and {x} goes too once its placeholder
        // is erased. The second pair has an empty answer. ["a","a",""] is dropped although two
        // entries remain after the blank is removed, so the repeated a must count only once.
        val c = LiveConfig(JSONObject("""{"scene_script":{"data":{
            "open":"欢迎{n}来到{shop}直播间","points":["卖点一","","{x}"],
            "qa":[{"q":"多少钱","a":"99元"},{"q":"发货","a":""}],
            "variants":[["a","a",""],["b","c"]]}}}"""))
        assertEquals("欢迎朋友来到直播间", c.sceneOpen)
        assertEquals(listOf("卖点一"), c.scenePoints)
        assertEquals(listOf("多少钱" to "99元"), c.sceneQa)
        assertEquals(listOf(listOf("b", "c")), c.sceneVariants)
        // A data block that still has usable lines after cleaning marks the scene ready.
        assertTrue(c.getSceneReady())
        // Without a data child, the fields are read straight from scene_script, and {n} still
        // becomes 朋友.
        val flat = LiveConfig(JSONObject("""{"scene_script":{"welcomes":["hi {n}"]}}"""))
        assertEquals(listOf("hi 朋友"), flat.sceneWelcomes)
        // A scene_script that holds only unknown keys yields nothing usable, so the scene stays
        // not ready.
        assertFalse(LiveConfig(JSONObject("""{"scene_script":{"other":"x"}}""")).getSceneReady())
    }
}
