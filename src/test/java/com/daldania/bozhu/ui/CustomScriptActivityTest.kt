package com.daldania.bozhu.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.daldania.bozhu.App
import com.daldania.bozhu.net.Api
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class CustomScriptActivityTest {
    private val server = StubServer().start()
    private val prefs = (RuntimeEnvironment.getApplication() as App).prefs
    private val script = "家人们好。今天福利多。"

    @Before fun login() {
        prefs.baseUrl = server.baseUrl
        prefs.token = Api.register(server.baseUrl, StubServer.USER, StubServer.PASS, "dev-custom", "test", "1").getString("token")
    }

    @After fun stop() = server.stop()

    /** J18: save (para mode), a fresh page loads the text back, switch off, preview shows it, clear empties it. */
    @Test fun saveLoadSwitchPreviewClear() {
        val root = open()
        root.text("整段播").performClick()
        root.edit().setText(script)
        root.text("保存").performClick()
        waitFor { !busy(root) }
        assertEquals(script, prefs.customText)
        assertEquals("para", prefs.customMode)

        prefs.customText = ""
        val again = open()
        assertEquals(script, again.edit().text.toString())
        assertEquals(script, prefs.customText)
        val sw = again.all().filterIsInstance<Switch>().first()
        assertTrue(sw.isChecked && prefs.customOn)
        sw.performClick()
        waitFor { !busy(again) }
        assertFalse(prefs.customOn)

        again.text("预览").performClick()
        waitFor { !busy(again) }
        assertEquals(script, ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        again.text("清除").performClick()
        waitFor { !busy(again) }
        assertEquals("", prefs.customText)
        assertEquals("", again.edit().text.toString())
        assertEquals("", Api.sceneCustom(server.baseUrl, prefs.token, "get").optString("text"))
    }

    /** Saving empty text is refused by the server, told on the page, and changes nothing. */
    @Test fun emptyTextIsRefused() {
        val root = open()
        root.text("保存").performClick()
        waitFor { !busy(root) }
        assertTrue(root.all().any { it is TextView && it.text.startsWith("出错了") })
        assertEquals("", prefs.customText)
        assertEquals("", Api.sceneCustom(server.baseUrl, prefs.token, "get").optString("text"))
    }

    private fun open(): View {
        val root = Robolectric.buildActivity(CustomScriptActivity::class.java).setup().get().window.decorView
        waitFor { !busy(root) }
        return root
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

    private fun View.edit(): EditText = all().filterIsInstance<EditText>().first()
}
