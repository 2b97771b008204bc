/*
 * Pins RoomUrl.extract and RoomUrl.normalize. extract picks one link out of pasted share text by a
 * fixed preference. normalize turns that result into an address that can be opened, falling back
 * to RoomUrl.HOME.
 */
package com.daldania.bozhu.core

import org.junit.Assert.assertEquals
import org.junit.Test

class RoomUrlTest {
    /** 短链 > live 链 > 抖音域名 > 任意 http；无 scheme 的片段原样取出。 */
    @Test fun extractPrefersRoomLinks() {
        assertEquals("https://v.douyin.com/AbC12_-/", RoomUrl.extract("复制打开抖音 https://v.douyin.com/AbC12_-/ 看直播"))
        // The short link wins even when a live link comes first in the text.
        assertEquals("https://v.douyin.com/xyz/", RoomUrl.extract("https://live.douyin.com/1234567 https://v.douyin.com/xyz/"))
        // The query string is dropped from a live link, but the next case keeps it on a plain
        // douyin.com link.
        assertEquals("https://live.douyin.com/123456789", RoomUrl.extract("https://live.douyin.com/123456789?enter=1"))
        assertEquals("https://www.douyin.com/follow?x=1", RoomUrl.extract("看 https://www.douyin.com/follow?x=1 吧"))
        assertEquals("https://example.com/a", RoomUrl.extract("https://example.com/a"))
        assertEquals("live.douyin.com/1234567", RoomUrl.extract("live.douyin.com/1234567"))
        assertEquals("", RoomUrl.extract("just words"))
        assertEquals("", RoomUrl.extract(null))
    }

    @Test fun normalizeGivesNavigableUrl() {
        assertEquals(RoomUrl.HOME, RoomUrl.normalize(""))
        assertEquals(RoomUrl.HOME, RoomUrl.normalize("just words"))
        assertEquals("https://live.douyin.com/1234567", RoomUrl.normalize("live.douyin.com/1234567"))
        // Surrounding spaces are trimmed, and an existing http scheme is kept rather than changed
        // to https.
        assertEquals("http://live.douyin.com/1234567", RoomUrl.normalize(" http://live.douyin.com/1234567 "))
    }
}
