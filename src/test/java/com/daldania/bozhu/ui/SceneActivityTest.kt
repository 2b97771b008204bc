package com.daldania.bozhu.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.daldania.bozhu.App
import com.daldania.bozhu.net.Api
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SceneActivityTest {
    private val server = StubServer().start()
    private val prefs = (RuntimeEnvironment.getApplication() as App).prefs

    @Before fun login() {
        prefs.baseUrl = server.baseUrl
        prefs.token = Api.register(server.baseUrl, StubServer.USER, StubServer.PASS, "dev-scene", "test", "1").getString("token")
    }

    @After fun stop() = server.stop()

    /** J17: meta and the current scene load; pick a sub, answer the persona until it is done, the script comes and the scene saves. */
    @Test fun chatReachesScriptAndSaves() {
        val a = Robolectric.buildActivity(SceneActivity::class.java).setup().get()
        val root = a.window.decorView
        waitFor { prefs.sceneMetaJson.isNotEmpty() && prefs.sceneType.isNotEmpty() }
        val types = JSONObject(prefs.sceneMetaJson).getJSONArray("types")
        val type = (0 until types.length()).map { types.getJSONObject(it) }.first { it.getString("code") != prefs.sceneType }
        val sub = type.getJSONArray("subs").getJSONObject(0)
        (root.text(type.getString("name")).parent as View).performClick()
        (root.text(sub.getString("name")).parent as View).performClick()
        val key = type.getString("code") + "/" + sub.getString("code")
        waitFor { a.phaseOf[key] != null }
        prefs.sceneScript = ""
        var turns = 0
        while (prefs.sceneScript.isEmpty() && turns++ < 8) {
            val round = a.roundOf[key]
            root.all().filterIsInstance<EditText>().first().setText("回答$turns")
            root.text("发送").performClick()
            waitFor { a.roundOf[key] != round && !busy(root) }
        }
        assertEquals("done", a.phaseOf[key])
        assertTrue(prefs.sceneScript.contains("回答1"))   // the chat's answers reach the script
        root.text("保存场景").performClick()
        waitFor { prefs.sceneType == type.getString("code") }
        val cur = Api.sceneCurrent(server.baseUrl, prefs.token)
        assertEquals(sub.getString("code"), cur.getString("sub"))
    }

    /** An empty answer is told and sends nothing. */
    @Test fun emptyAnswerIsTold() {
        val a = Robolectric.buildActivity(SceneActivity::class.java).setup().get()
        waitFor { !busy(a.window.decorView) }
        val sent = server.actions.size
        a.window.decorView.text("发送").performClick()
        assertEquals("先写一句回答再发送", ShadowToast.getTextOfLatestToast())
        assertEquals(sent, server.actions.size)
    }

    /** 忙时状态行以「…」结尾。 */
    private fun busy(root: View) = root.all().any { it is TextView && it.text.endsWith("…") }

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun View.text(s: String): View = all().first { it is TextView && it.text.toString() == s }
}
