/*
 * Exercises the shared DanmuBus object: push's rejection, trimming, deduplication and kind
 * tagging, the running total, and the recent and since readers. Because the bus is global state,
 * @Before clears it so each test starts from no entries.
 */
package com.daldania.bozhu.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class DanmuBusTest {
    @Before fun reset() = DanmuBus.clear()

    /** 窗口内同文字（空白归一、截到 200 字后）只收一次；clear 清掉去重记录。 */
    @Test fun windowDedupAndKinds() {
        assertTrue(DanmuBus.push("hello", DanmuBus.SRC_BROWSER))
        // Surrounding spaces normalise away, so this equals the accepted "hello" and is rejected
        // as a duplicate.
        assertFalse(DanmuBus.push("  hello ", DanmuBus.SRC_UI))
        assertFalse(DanmuBus.push("   ", DanmuBus.SRC_UI))
        assertFalse(DanmuBus.push(null, DanmuBus.SRC_UI))
        // Accepted, but stored cut to 200 characters.
        assertTrue(DanmuBus.push("x".repeat(250), DanmuBus.SRC_UI))
        assertEquals(200, DanmuBus.recent(1)[0].text.length)
        // Cut to 200 characters this becomes the same 200 x's as the previous push, so it counts
        // as a duplicate.
        assertFalse(DanmuBus.push("x".repeat(200) + "y", DanmuBus.SRC_UI))
        assertTrue(DanmuBus.push("小红送出了 小心心", DanmuBus.SRC_UI))
        // The gift line is tagged kind "gift", with the gift name in ext.
        DanmuBus.recent(1)[0].let { assertEquals("gift", it.kind); assertEquals("小心心", it.ext) }
        // forceChat keeps an arrival-looking line as chat.
        assertTrue(DanmuBus.push("小明 来了", DanmuBus.SRC_UI, forceChat = true))
        assertTrue(DanmuBus.recent(1)[0].isChat)
        // Four pushes were accepted: "hello", the long x's, the gift and the arrival. The count
        // only holds if clear also zeroes the total.
        assertEquals(4, DanmuBus.total)
        DanmuBus.clear()
        assertTrue(DanmuBus.push("hello", DanmuBus.SRC_BROWSER))
    }

    /** recent 新的在前；since 取 seq 之后、旧的在前、最多 n 条。 */
    @Test fun sinceAndRecent() {
        listOf("a1", "b2", "c3").forEach { DanmuBus.push(it, DanmuBus.SRC_SIM) }
        assertEquals(listOf("c3", "b2"), DanmuBus.recent(2).map { it.text })
        // recent is newest first, so last() is the oldest entry, "a1".
        val first = DanmuBus.recent(3).last().seq
        // since excludes the given seq itself and returns oldest first.
        assertEquals(listOf("b2", "c3"), DanmuBus.since(first).map { it.text })
        assertEquals(listOf("b2"), DanmuBus.since(first, 1).map { it.text })
        assertTrue(DanmuBus.since(DanmuBus.lastSeq()).isEmpty())
    }
}
