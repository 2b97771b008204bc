/*
 * Runs FloatService end to end under Robolectric against a StubServer. First the app is logged in
 * and bootstrapped with real Api calls and an active room is set. Then the service is created and
 * driven through start, a spoken line, pause, resume and stop. The session lives in Brain.active,
 * which the test reads and hooks while the service's buttons drive it.
 */
package com.daldania.bozhu.ui

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.daldania.bozhu.App
import com.daldania.bozhu.brain.Brain
import com.daldania.bozhu.core.Room
import com.daldania.bozhu.core.RoomStore
import com.daldania.bozhu.net.Api
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer

/** The live session run by FloatService against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FloatServiceTest {
    private lateinit var server: StubServer

    @Before fun up() { server = StubServer().start() }
    @After fun down() { server.stop() }

    /** Runs the main looper and waits (real time, for the network threads) until [ok]. */
    private fun until(what: String, ok: () -> Boolean) {
        // Gives up after 15 seconds of wall time. Each round advances the main looper by 100 ms
        // and sleeps 20 ms, so background threads can post their results.
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test fun serviceRunsPausesResumesAndStopsTheSession() {
        val app = RuntimeEnvironment.getApplication() as App
        val prefs = app.prefs
        prefs.baseUrl = server.baseUrl
        // Registering with prefs.deviceId ties the token to this device. The bootstrap JSON is
        // stored in prefs so the service can build its config from it.
        prefs.token = Api.register(server.baseUrl, StubServer.USER, StubServer.PASS, prefs.deviceId, "pixel", "0.2.82").getString("token")
        prefs.bootstrapJson = Api.bootstrap(server.baseUrl, prefs.token, 0).toString()
        val rooms = RoomStore(app)
        // upsert gives the room an id, and setActive makes it the room the session runs for.
        rooms.setActive(rooms.upsert(Room(name = "牛肉干专场")).id)
        // Allows the overlay window and makes every MediaPlayer source report 500 ms of audio with
        // no preparation delay, so playback of tts output can finish.
        ShadowSettings.setCanDrawOverlays(true)
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(500, 0) }

        val ctl = Robolectric.buildService(FloatService::class.java).create()
        val svc = ctl.get()
        // create alone runs onCreate, which must publish the instance and go to the foreground.
        assertSame(svc, FloatService.instance())
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        // A positive sessionId shows that session.start was answered. The server's action log then
        // confirms the request reached it.
        until("session.start") { (Brain.active?.sessionId ?: 0) > 0 }
        assertTrue(server.actions.contains("session.start"))
        assertTrue(svc.running)

        until("a spoken line") { svc.tvSpeak.text.startsWith("【") }
        // The card shows the line Brain is currently speaking, prefixed with its source tag 【读话术】.
        assertEquals("【读话术】" + Brain.active!!.nowSpeaking()!!.second, svc.tvSpeak.text.toString())

        // Brain reports its pause state through onState; record it next to the card's own handler
        val brain = Brain.active!!
        val card0 = brain.onState
        val hints = mutableListOf<String>()
        // The wrapper still calls the card's handler, so the pause button's text keeps updating.
        brain.onState = { s, h -> hints += h; card0?.invoke(s, h) }
        svc.btnPause.performClick()
        until("paused") { hints.contains("控制台已暂停") }
        assertEquals("继续", svc.btnPause.text)
        hints.clear()
        svc.btnPause.performClick()
        until("resumed") { hints.contains("监听中") }
        // The hint list was cleared before the click, so it must now hold no pause hint.
        assertFalse(hints.contains("控制台已暂停"))
        assertEquals("暂停", svc.btnPause.text)

        val card = svc.tvSpeak.parent as ViewGroup
        // The 结束 button sits in the last row of the card that holds tvSpeak.
        val stop = (card.getChildAt(card.childCount - 1) as ViewGroup).let { row ->
            (0 until row.childCount).map { row.getChildAt(it) as TextView }.first { it.text == "结束" }
        }
        stop.performClick()
        until("stopSelf") { shadowOf(svc).isStoppedBySelf }
        // destroy runs onDestroy, which clears the instance. session.stop reaches the server from
        // another thread, hence the wait that follows.
        ctl.destroy()
        assertNull(FloatService.instance())
        until("session.stop") { server.actions.contains("session.stop") }
        // Exactly one session was opened, and the server's session.stop stamped its stop time.
        assertTrue(server.sessions.single().stoppedAt > 0)
    }
}
