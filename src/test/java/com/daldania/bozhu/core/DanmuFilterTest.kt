/*
 * Pins DanmuFilter's pure text rules with fixed cases: classify and giftOf for arrivals and gifts,
 * isComment for what counts as a real comment, and split for separating a leading name from the
 * body.
 */
package com.daldania.bozhu.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DanmuFilterTest {
    /** 进场 > 礼物 > 弹幕；代词昵称与像聊天的礼物名按弹幕算。 */
    @Test fun classifiesEnterGiftDanmu() {
        assertEquals(DanmuFilter.KIND_ENTER, DanmuFilter.classify("小明 来了"))
        assertEquals(DanmuFilter.KIND_ENTER, DanmuFilter.classify("小明进入了直播间 · 广东"))
        assertEquals(DanmuFilter.KIND_GIFT, DanmuFilter.classify("小红送出了 小心心"))
        assertEquals("小红" to "小心心", DanmuFilter.giftOf("小红送出了 小心心"))
        // The text both reads as a gift and ends in 来了; enter wins.
        assertEquals(DanmuFilter.KIND_ENTER, DanmuFilter.classify("小红送出了来了"))
        assertEquals(DanmuFilter.KIND_DANMU, DanmuFilter.classify("我来了"))
        assertEquals(DanmuFilter.KIND_DANMU, DanmuFilter.classify("小明送出了我的爱"))
        assertEquals(DanmuFilter.KIND_DANMU, DanmuFilter.classify("这个多少钱"))
        // A null input classifies as ordinary danmu rather than failing.
        assertEquals(DanmuFilter.KIND_DANMU, DanmuFilter.classify(null))
    }

    @Test fun isCommentRejectsNoiseAndKeepsChat() {
        // "666" passes while the all-digit "12" and "12345" are rejected.
        assertTrue(DanmuFilter.isComment("666"))
        assertFalse(DanmuFilter.isComment("12"))
        assertFalse(DanmuFilter.isComment("12345"))
        assertTrue(DanmuFilter.isComment("主播这件多少钱"))
        assertTrue(DanmuFilter.isComment("小明：这个怎么卖"))
        // A name with an empty body is not a comment.
        assertFalse(DanmuFilter.isComment("小明："))
        assertFalse(DanmuFilter.isComment("关注"))
        assertFalse(DanmuFilter.isComment("小明 来了"))
        // A viewer-count line is rejected as noise.
        assertFalse(DanmuFilter.isComment("在线 1.2万"))
        // 41 repeated characters are over the length limit.
        assertFalse(DanmuFilter.isComment("好".repeat(41)))
    }

    @Test fun splitsNameFromBody() {
        assertEquals("小明" to "你好", DanmuFilter.split("小明：你好"))
        // Both parts are trimmed, and an ASCII colon splits as well as the full-width one.
        assertEquals("Tom" to "hi", DanmuFilter.split(" Tom:  hi "))
        // With nothing before the colon the name is empty and the text comes back unchanged.
        assertEquals("" to ":hi", DanmuFilter.split(":hi"))
        // A colon after sentence text ("好的。我说") is not a name separator, so the whole string stays
        // the body.
        assertEquals("" to "好的。我说:是", DanmuFilter.split("好的。我说:是"))
        // A 30-character prefix is too long to be a name, so the 32-character string is returned
        // whole.
        val far = "x".repeat(30) + ":y"
        assertEquals("" to far, DanmuFilter.split(far))
    }
}
