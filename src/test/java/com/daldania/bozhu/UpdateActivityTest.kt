/*
 * Builds UpdateActivity from an Updater.intentFor intent carrying a fixed UpdateInfo, then grabs
 * the dialog it shows. One test checks that dialog's message, the negative button's label and the
 * effect of a click; the other checks that the force flag changes that button to a quit choice.
 */
package com.daldania.bozhu

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.daldania.bozhu.core.ChangelogEntry
import com.daldania.bozhu.core.UpdateInfo
import com.daldania.bozhu.core.Updater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    /**
     * Helper for both tests: only force varies between them. The 184 passed here is the number the
     * dismiss test later expects in prefs.updateDismissedCode.
     */
    private fun open(force: Boolean): Pair<UpdateActivity, AlertDialog> {
        val app = RuntimeEnvironment.getApplication()
        val info = UpdateInfo("0.3.0", 184, "bozhu.apk", "修复若干问题", "12MB", force,
            listOf(ChangelogEntry("0.2.9", "2024-01-02", "更快")))
        // setup() drives the activity through create, start and resume, so the confirmation dialog
        // is already showing when this returns.
        val act = Robolectric.buildActivity(UpdateActivity::class.java, Updater.intentFor(app, "http://127.0.0.1:9/", info)).setup().get()
        // Takes the most recently shown dialog. The cast fails if the activity shows anything
        // other than an androidx AlertDialog.
        return act to ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** intentFor 带的版本、大小、说明、历史都进确认框；「稍后再说」记下忽略的版本号并关闭。 */
    @Test fun confirmDialogFromIntent() {
        val (act, dlg) = open(force = false)
        assertTrue(dlg.isShowing)
        val msg = dlg.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // Traced from the info above: "发现新版本 v" + "0.3.0" + "（12MB）", a blank line, the notes, a
        // blank line, then the changelog bullets.
        assertTrue(msg, msg.startsWith("发现新版本 v0.3.0（12MB）\n\n修复若干问题\n\n"))
        assertTrue(msg, msg.contains("• v0.2.9（2024-01-02）：更快"))
        val later = dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("稍后再说", later.text.toString())
        later.performClick()
        // Dismissal and finish work may be posted to the main looper; idling runs it before prefs
        // and isFinishing are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(184, (act.application as App).prefs.updateDismissedCode)
        assertTrue(act.isFinishing)
    }

    @Test fun forcedUpdateOffersOnlyQuit() {
        val (_, dlg) = open(force = true)
        assertEquals("退出应用", dlg.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
    }
}
