/*
 * Drives CustomScriptActivity under Robolectric after the AppHarness login. It checks that each
 * button's result lands both in prefs and in the server's scene.custom record. Every page action
 * is asynchronous, so each click is followed by until, which waits for the page to stop being
 * busy.
 */
package com.daldania.bozhu.ui

import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.daldania.bozhu.AppHarness
import com.daldania.bozhu.net.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CustomScriptActivityTest : AppHarness() {
    private val script = "家人们好。今天福利多。"

    @Before fun login() = logIn()

    /** Save (para mode), a fresh page loads the text back, switch off, preview shows it, clear empties it. */
    @Test fun saveLoadSwitchPreviewClear() {
        val root = open()
        root.text("整段播").performClick()
        root.edit().setText(script)
        // Picking 整段播 before saving is what makes the saved mode para.
        root.text("保存").performClick()
        until("页面答复") { !root.busy() }
        assertEquals(script, prefs.customText)
        assertEquals("para", prefs.customMode)

        // Clearing the local copy first proves that the next page reloads the text from the
        // server, not from prefs.
        prefs.customText = ""
        val again = open()
        assertEquals(script, again.edit().text.toString())
        assertEquals(script, prefs.customText)
        val sw = again.all().filterIsInstance<Switch>().first()
        // Saving also switched the custom script on, so the switch starts out checked.
        assertTrue(sw.isChecked && prefs.customOn)
        sw.performClick()
        until("页面答复") { !again.busy() }
        assertFalse(prefs.customOn)

        again.text("预览").performClick()
        until("页面答复") { !again.busy() }
        // The preview dialog shows the saved text in the platform message view.
        assertEquals(script, ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        again.text("清除").performClick()
        until("页面答复") { !again.busy() }
        assertEquals("", prefs.customText)
        assertEquals("", again.edit().text.toString())
        // Reads the server's record directly, to confirm that clear reached the server and not
        // just the page.
        assertEquals("", Api.sceneCustom(server.baseUrl, prefs.token, "get").optString("text"))
    }

    /** Saving empty text is refused by the server, told on the page, and changes nothing. */
    @Test fun emptyTextIsRefused() {
        val root = open()
        root.text("保存").performClick()
        until("页面答复") { !root.busy() }
        // Server refusals appear on the page as a line that starts with 出错了.
        assertTrue(root.all().any { it is TextView && it.text.startsWith("出错了") })
        assertEquals("", prefs.customText)
        assertEquals("", Api.sceneCustom(server.baseUrl, prefs.token, "get").optString("text"))
    }

    private fun open(): View {
        val root = Robolectric.buildActivity(CustomScriptActivity::class.java).setup().get().window.decorView
        // The page loads its data when it opens, so callers wait for that first reply before
        // touching it.
        until("页面答复") { !root.busy() }
        return root
    }

    private fun View.edit(): EditText = all().filterIsInstance<EditText>().first()
}
