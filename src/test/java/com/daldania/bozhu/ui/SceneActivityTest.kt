/*
 * Runs SceneActivity against the server. The page loads scene meta and the current scene into
 * prefs. The test then picks a different type and its first sub, answers the chat until the phase
 * reaches done and a generated script arrives, and saves. A second test checks that an empty
 * answer is stopped on the page.
 */
package com.daldania.bozhu.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.daldania.bozhu.AppHarness
import com.daldania.bozhu.net.Api
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SceneActivityTest : AppHarness() {

    @Before fun login() = logIn()

    /** Meta and the current scene load; pick a sub, answer the persona until it is done, the script comes and the scene saves. */
    @Test fun chatReachesScriptAndSaves() {
        val a = Robolectric.buildActivity(SceneActivity::class.java).setup().get()
        val root = a.window.decorView
        until("页面答复") { prefs.sceneMetaJson.isNotEmpty() && prefs.sceneType.isNotEmpty() }
        val types = JSONObject(prefs.sceneMetaJson).getJSONArray("types")
        // Picks a type other than the current one, so the later save visibly changes
        // prefs.sceneType.
        val type = (0 until types.length()).map { types.getJSONObject(it) }.first { it.getString("code") != prefs.sceneType }
        val sub = type.getJSONArray("subs").getJSONObject(0)
        (root.text(type.getString("name")).parent as View).performClick()
        (root.text(sub.getString("name")).parent as View).performClick()
        val key = type.getString("code") + "/" + sub.getString("code")
        // phaseOf and roundOf are keyed by type code and sub code joined with a slash, for example
        // goods/food.
        until("页面答复") { a.phaseOf[key] != null }
        // Cleared so the loop can tell when the chat delivers a fresh script.
        prefs.sceneScript = ""
        var turns = 0
        // Allows at most eight turns. Each turn waits until this key's round changes and the page
        // is no longer busy.
        while (prefs.sceneScript.isEmpty() && turns++ < 8) {
            val round = a.roundOf[key]
            root.all().filterIsInstance<EditText>().first().setText("回答$turns")
            root.text("发送").performClick()
            until("页面答复") { a.roundOf[key] != round && !root.busy() }
        }
        assertEquals("done", a.phaseOf[key])
        assertTrue(prefs.sceneScript.contains("回答1"))   // the chat's answers reach the script
        root.text("保存场景").performClick()
        until("页面答复") { prefs.sceneType == type.getString("code") }
        // Reads the saved scene back from the server, to confirm the chosen sub reached it.
        val cur = Api.sceneCurrent(server.baseUrl, prefs.token)
        assertEquals(sub.getString("code"), cur.getString("sub"))
    }

    /** An empty answer is told and sends nothing. */
    @Test fun emptyAnswerIsTold() {
        val a = Robolectric.buildActivity(SceneActivity::class.java).setup().get()
        until("页面答复") { !a.window.decorView.busy() }
        // Counts the server's actions first, so an unchanged count shows the click sent no
        // request.
        val sent = server.actions.size
        a.window.decorView.text("发送").performClick()
        assertEquals("先写一句回答再发送", ShadowToast.getTextOfLatestToast())
        assertEquals(sent, server.actions.size)
    }
}
