/*
 * Checks ReportActivity against a StubServer. In the first test, a session is opened through Api
 * and recorded in prefs.pendingReport; the activity then builds the report, applies its suggestion
 * to the account prompt and rolls it back. In the second, an unknown session id shows the failure
 * text. Screen text is read by walking every TextView under the window.
 */
package com.daldania.bozhu.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.daldania.bozhu.App
import com.daldania.bozhu.net.Api
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ReportActivityTest {
    private lateinit var server: StubServer
    private val prefs get() = (RuntimeEnvironment.getApplication() as App).prefs

    @Before fun up() {
        server = StubServer().start()
        prefs.baseUrl = server.baseUrl
        // Each test logs in afresh against its own server.
        prefs.token = Api.register(server.baseUrl, StubServer.USER, StubServer.PASS, "dv-test", "pixel", "0.2.82").getString("token")
    }

    @After fun down() { server.stop() }

    private fun until(what: String, cond: () -> Boolean) {
        // Idles the main looper and sleeps 20 ms up to 300 times, about six seconds of real time,
        // before failing.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out: $what")
    }

    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Joins every TextView's text in the window, so one assertion can search the whole screen.
     */
    private fun screen(a: ReportActivity) = texts(a.window.decorView).joinToString("\n") { it.text }

    /** 结束的一场（prefs.pendingReport，如 Brain.stop 所记）出报告；应用再撤销，服务器与界面都跟着变。 */
    @Test fun finishedSessionReportAppliesAndRollsBack() {
        val sid = Api.startSession(prefs.baseUrl, prefs.token, 1).getInt("session_id")
        // The session is stopped without any spoken line, which is why the report counts 0
        // sentences.
        Api.stopSession(prefs.baseUrl, prefs.token, sid)
        prefs.pendingReport = sid
        val a = Robolectric.buildActivity(ReportActivity::class.java).setup().get()
        // The activity takes the pending id and resets it to 0 as soon as it is set up.
        assertEquals(0, prefs.pendingReport)
        until("report") { a.report != null }
        assertTrue(screen(a), screen(a).contains("本场播报 0 句"))
        assertTrue(a.btnApply.isEnabled)

        a.btnApply.performClick()
        until("apply") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // In report.apply, each picked suggestion that has text is appended to the account prompt
        // under the report id. Here exactly one line lands.
        assertEquals(listOf("开播先播开场白，再轮播卖点"), server.account().prompt.map { it.second })
        assertEquals("已应用", a.btnApply.text.toString())
        assertFalse(a.btnApply.isEnabled)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        texts(a.window.decorView).first { it.text.contains("撤销") }.performClick()
        // Rollback removes the prompt lines added under this report id. The page then re-enables
        // the apply button with its original label.
        until("rollback") { a.btnApply.isEnabled }
        assertTrue(server.account().prompt.isEmpty())
        assertEquals("一键应用这些改动", a.btnApply.text.toString())
    }

    /** 服务器不认识的场次：显示失败原因，不给应用按钮。 */
    @Test fun unknownSessionShowsFailure() {
        // 9999 matches no session, so report.build refuses with 404 and 没有这一场, which the page
        // shows under its failure heading.
        prefs.pendingReport = 9999
        val a = Robolectric.buildActivity(ReportActivity::class.java).setup().get()
        until("error") { screen(a).contains("没能生成复盘") }
        assertTrue(screen(a), screen(a).contains("没有这一场"))
        assertEquals(View.GONE, a.btnApply.visibility)
    }
}
