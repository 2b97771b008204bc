/*
 * Exercises RoomStore on Robolectric's application context. It covers id and slot allocation on
 * upsert, what an update keeps, how deleting clears the active room, and how finishActive settles
 * live time only once.
 */
package com.daldania.bozhu.core

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = RoomStore(ctx)

    /** 新建取最大 id+1 与下一个编号（手填编号优先）；更新保留编号和创建时间；删卡不复用中间编号。 */
    @Test fun upsertIdsSlotsAndDelete() {
        val a = store.upsert(Room(name = "A"))
        val b = store.upsert(Room(name = "B"))
        val c = store.upsert(Room(name = "C", slot = 9))
        assertEquals(listOf(1L, 2L, 3L), listOf(a.id, b.id, c.id))
        assertEquals(listOf(1, 2, 9), listOf(a.slot, b.slot, c.slot))
        // Passing slot 0 and createdAt 0 on an update means "keep the stored values", so A2 stays
        // in slot 1 with A's creation time.
        val a2 = store.upsert(a.copy(name = "A2", slot = 0, createdAt = 0))
        assertEquals(1, a2.slot)
        assertEquals(a.createdAt, a2.createdAt)
        assertEquals(3, store.count())
        assertEquals(listOf("A2", "B", "C"), store.allBySlot().map { it.name })

        store.setActive(b.id)
        // Deleting the active room also resets activeId to 0.
        store.delete(b.id)
        assertNull(store.get(b.id))
        assertEquals(0L, store.activeId())
        // The next slot is the highest used slot plus one (9 + 1). The gap that B's slot 2 leaves
        // is not reused.
        assertEquals(10, store.upsert(Room(name = "D")).slot)
    }

    /** 结束直播：给激活直播间累加本场秒数，计时只结算一次。 */
    @Test fun finishActiveAddsTime() {
        val r = store.upsert(Room(name = "live", totalSec = 100))
        store.markStart(r.id)
        assertEquals(r.id, store.timingId())
        // Rewrites room_start_at in the bozhu preferences to 90 minutes ago, so finishActive
        // measures 5400 seconds without the test waiting.
        ctx.getSharedPreferences("bozhu", Context.MODE_PRIVATE).edit()
            .putLong("room_start_at", System.currentTimeMillis() - 5_400_000).apply()
        val sec = store.finishActive()
        assertEquals(5400.0, sec.toDouble(), 1.0)
        assertEquals(100 + sec, store.get(r.id)!!.totalSec)
        // The second call finds no timing room, adds nothing and returns 0.
        assertEquals(0L, store.finishActive())
        assertEquals(0L, store.timingId())
        // hours formats seconds as hours with two decimals: 5400 / 3600 = 1.50.
        assertEquals("1.50h", RoomStore.hours(5400))
    }
}
