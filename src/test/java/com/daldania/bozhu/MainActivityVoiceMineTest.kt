/*
 * Covers voice picking, voice cloning, the 「我的」 page and updates, using the same harness. Most
 * tests start from roomPage or editProfile. They open a dialog, locate rows and buttons through
 * the text-based view helpers, and use until to wait for background replies that rebuild or close
 * dialogs. Results are checked in prefs, in RoomStore and in the stub server's account.
 */
package com.daldania.bozhu

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.daldania.bozhu.audio.VoiceSampler
import com.daldania.bozhu.core.RoomStore
import com.daldania.bozhu.core.Updater
import com.daldania.bozhu.core.VoicePref
import com.daldania.bozhu.net.Api
import com.daldania.bozhu.ui.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.time.Duration

/** 选声音、克隆我的声音、「我的」页、更新记录与检查更新。 */
@RunWith(RobolectricTestRunner::class)
class MainActivityVoiceMineTest : AppHarness() {

    /**
     * Always reads the newest dialog, so call it again after a dialog has been rebuilt.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Starting point for the voice tests: signed in, with a new room page open.
     */
    private fun roomPage(): MainActivity {
        logIn()
        val a = launch()
        a.b.pageHome.btnGoWork.performClick()
        a.b.pageWork.btnNewRoom.performClick()
        return a
    }

    private fun openVoices(a: MainActivity): View {
        // The previous dialog is remembered so the wait below only accepts a newly shown one,
        // since the voices box appears after a fetch.
        val before = ShadowDialog.getLatestDialog()
        a.b.pageRoom.btnPickVoice.performClick()
        until("选声音框") { ShadowDialog.getLatestDialog().let { it != before && it.isShowing } }
        return dialog().window!!.decorView
    }

    /** 一行（名字所在的行）里的按钮。 */
    private fun View.rowAction(name: String, action: String) = ((find(name) ?: error(name)).parent as View).find(action)!!

    /** 框里有 bootstrap 的音色组；试听走服务端合成再播；点一行就选定它，存进 prefs 和直播间并刷新显示。 */
    @Test fun voiceDialogPreviewsAndPicks() {
        // Every media source reports an 800 ms duration, so preview playback can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        val a = roomPage()
        var box = openVoices(a)
        assertTrue(box.find("直播带货") != null)
        val play = box.rowAction("🔥 龙安欢", "试听")
        play.performClick()
        // The button reads 停止 while the preview plays, and the last server action is tts.
        until("试听在播") { play.text == "停止" }
        assertEquals("tts", server.actions.last())
        play.performClick()
        assertEquals("试听", play.text.toString())

        (box.find("龙炎")!!.parent as View).performClick()
        // Tapping a row both selects the voice and closes the box.
        assertFalse(dialog().isShowing)
        assertEquals("builtin:longyan_v3.1", prefs.voicePick)
        assertEquals("当前声音：龙炎 · 热血喊单男", a.b.pageRoom.tvVoice.text.toString())
        assertEquals("龙炎 · ", a.b.pageRoom.tvVoiceBadge.text.toString())
        // The pick reaches the room record only when the room is saved.
        a.b.pageRoom.btnSaveRoom.performClick()
        assertEquals("builtin:longyan_v3.1", RoomStore(app).all().single().voicePick)

        box = openVoices(a)
        val sys = box.rowAction("系统语音", "试听")
        sys.performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The TTS engine's init callback is fired by hand, and only then is the preview text
        // spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)          // 系统语音引擎连上
        assertEquals(VoicePref.PREVIEW_TEXT, tts.lastSpokenText)
        assertEquals("停止", sys.text.toString())
        tts.utteranceProgressListener.onDone("preview")          // 念完
        // The done callback arrives off the main thread; idle runs the posted label reset.
        idle()
        assertEquals("试听", sys.text.toString())
    }

    /** 选声音里的克隆声音：列表来自 voice.list；训练中的没有试听，「刷新」查到训练完成后可选；删掉正在用的就切回默认。 */
    @Test fun cloneVoiceRefreshThenPick() {
        val a = roomPage()
        // The clone is created directly through Api, 9000 bytes and 12 seconds, and the stub lists
        // it as still training.
        val id = Api.createVoice(prefs.baseUrl, prefs.token, "我的声音", ByteArray(9000), "m4a", 12).getInt("id")
        var box = openVoices(a)
        val row = box.find("我的声音\n训练中")!!.parent as View
        assertNull(row.find("试听"))
        // Refresh asks the server again and rebuilds the box once training is reported done.
        row.find("刷新")!!.performClick()
        until("刷新后重建的框") { dialog().isShowing && dialog().window!!.decorView.find("我的声音\n训练完成") != null }
        assertEquals("训练完成", ShadowToast.getTextOfLatestToast())
        box = dialog().window!!.decorView
        (box.find("我的声音\n训练完成")!!.parent as View).performClick()
        // A clone pick is stored as "clone:" followed by the server id.
        assertEquals("clone:$id", prefs.voicePick)
        assertEquals("当前声音：我的声音", a.b.pageRoom.tvVoice.text.toString())
        a.b.pageRoom.btnSaveRoom.performClick()

        box = openVoices(a)
        // The row label now starts with "✓ " because this voice is the current pick.
        box.rowAction("✓ 我的声音", "删除").performClick()
        until("删除后重建的框") { ShadowToast.getTextOfLatestToast() == "已删除，声音已切回默认" && dialog().isShowing }
        assertTrue(server.account().voices.isEmpty())
        assertEquals("auto", prefs.voicePick)
        // Deleting the voice in use resets the pick to "auto" in prefs and in the saved room.
        assertEquals("auto", RoomStore(app).all().single().voicePick)
        assertEquals("[]", prefs.cloneList)
        assertTrue(dialog().window!!.decorView.find("还没有克隆声音") != null)
    }

    /** 选声音的错：试听合成失败时提示，并把这个内置音色记成坏的（下次框里标出来）。 */
    @Test fun failedPreviewMarksVoiceBad() {
        val a = roomPage()
        var box = openVoices(a)
        // The base URL is repointed so the preview request fails; the box was already built from
        // the working server.
        prefs.baseUrl = "http://127.0.0.1:1"
        val play = box.rowAction("Cherry", "试听")
        play.performClick()
        until("试听失败") { play.text == "试听" }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("试听失败："))
        assertTrue(prefs.voiceBad.contains("Cherry"))
        dialog().dismiss()
        prefs.baseUrl = server.baseUrl
        box = openVoices(a)
        // The failed voice gets a note in its subtitle the next time the box opens.
        assertTrue(box.find("Cherry\n阳光友好 · 上次试听失败") != null)
    }

    /**
     * Tapping btnVoice once starts recording and tapping it again stops it. In between, the test
     * writes the audio file itself and advances the looper 12 s, which the upload reports as 12
     * seconds.
     */
    private fun recordFor(a: MainActivity, bytes: Int) {
        a.b.pageRoom.btnVoice.performClick()
        // Reflection reaches the private sampler and its output file.
        val s = MainActivity::class.java.getDeclaredField("sampler").apply { isAccessible = true }.get(a) as VoiceSampler
        val f = VoiceSampler::class.java.getDeclaredField("file").apply { isAccessible = true }.get(s) as File
        f.writeBytes(ByteArray(bytes))       // 麦克风录下的内容（替身录音机不写文件）
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        a.b.pageRoom.btnVoice.performClick()
    }

    /** 录一段 → 停止即上传训练 → 轮询到完成 → 切到这条克隆声音。太短的录音只提示重录。 */
    @Test fun cloneMyVoiceRecordsUploadsAndSwitches() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = roomPage()
        // 100 bytes counts as a failed recording, so nothing is uploaded.
        recordFor(a, 100)
        assertEquals("录音太短或没录上，再录一次", a.b.pageRoom.tvVoice.text.toString())
        assertTrue(server.account().voices.isEmpty())

        // 16 × 1024 = 16384 bytes is accepted, and the button shows the upload state.
        recordFor(a, 16 * 1024)
        assertEquals("上传中…", a.b.pageRoom.btnVoice.text.toString())
        until("克隆完成") { a.b.pageRoom.tvVoice.text.startsWith("克隆完成") }
        val v = server.account().voices.single()
        // The stub echoes back the bytes and seconds it received, plus the status it reached.
        assertEquals(listOf(16 * 1024, 12, 2), listOf(v.getInt("bytes"), v.getInt("seconds"), v.getInt("status")))
        assertEquals("clone:${v.getInt("id")}", prefs.voicePick)
        assertTrue(a.b.pageRoom.btnVoice.isEnabled)
        // After upload, no non-empty recording is left under filesDir/voice.
        assertFalse(File(app.filesDir, "voice").listFiles()!!.any { it.length() > 0 })
    }

    /** 「我的」页画出账号、设备、服务器、邀请码；复制邀请码；卡密被替身拒（未支付）并显示；邀请页；退出登录。 */
    @Test fun minePageShowsAccountCardInviteAndLogout() {
        logIn()
        val a = launch()
        a.findViewById<View>(R.id.nav_mine)!!.performClick()
        val m = a.b.pageMine
        val code = server.account().inviteCode
        // The invite code arrives from the server in the background.
        until("邀请码") { m.tvPromoCode.text.toString() == code }
        assertEquals("演示主播", m.tvAccount.text.toString())
        // The avatar shows the first character of the name.
        assertEquals("演", m.tvAvatar.text.toString())
        assertEquals("设备号：${prefs.deviceId}", m.tvDevice.text.toString())
        assertEquals("服务器：${server.baseUrl}", m.tvServer.text.toString())
        assertTrue(m.tvPromoLink.text.endsWith("code=$code"))
        m.btnCopyPromo.performClick()
        assertEquals(code, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        m.btnCard.performClick()
        val card = dialog()
        card.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // An empty card code is rejected locally, before any request.
        assertEquals("请输入卡密", ShadowToast.getTextOfLatestToast())
        card.window!!.decorView.first(EditText::class.java)!!.setText("CARD-1")
        card.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("兑换被拒") { ShadowToast.getTextOfLatestToast().startsWith("兑换失败") }
        assertEquals("兑换失败：卡密无效或未支付：本服务器不开通时长", ShadowToast.getTextOfLatestToast())
        // The rejected card keeps the dialog open.
        assertTrue(card.isShowing)
        // The neutral button opens the recharge record dialog, which shows the remaining time.
        card.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        until("充值记录") { dialog() !== card && dialog().isShowing }
        assertTrue(dialog().window!!.decorView.find("剩余时长：1.00h") != null)

        m.btnOpenInvite.performClick()
        var web: android.content.Intent? = null
        until("邀请页") { started(WebActivity::class.java)?.also { web = it } != null }
        // The invite page URL carries a ticket obtained from the server.
        assertTrue(web!!.getStringExtra(WebActivity.EXTRA_URL)!!.startsWith("${server.baseUrl}/web/console?ticket="))

        m.btnLogout.performClick()
        // Logout clears the login state and shows the login box at once.
        assertFalse(prefs.isLogged)
        assertEquals(View.VISIBLE, a.b.boxLogin.root.visibility)
    }

    /** 登录后到「我的」页，等资料拉到再点「编辑资料」。 */
    private fun editProfile(): MainActivity {
        logIn()
        val a = launch()
        a.findViewById<View>(R.id.nav_mine)!!.performClick()
        // Waits for profAt to become positive before opening the profile dialog.
        until("资料") { a.profAt > 0 }
        a.b.pageMine.btnEditProfile.performClick()
        return a
    }

    /** 资料框：昵称空不让存；换手机号先发验证码，带码保存后服务器和页面都更新。 */
    @Test fun profileDialogChecksAndSaves() {
        val a = editProfile()
        val dlg = dialog()
        // The three fields are found by hint prefix, in the listed order.
        val (nm, ph, cc) = dlg.window!!.decorView.let { v -> listOf("昵称", "手机号", "验证码").map { h -> v.edit(h)!! } }
        // A blank-only nickname counts as empty.
        nm.setText(" ")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast())
        assertTrue(dlg.isShowing)

        nm.setText("新名字")
        ph.setText("13800001111")
        dlg.window!!.decorView.click("发验证码")
        until("验证码发出") { ShadowToast.getTextOfLatestToast() == "验证码已发出，注意查收" }
        // The stub hands back the code it issued for this number.
        cc.setText(server.smsCode("13800001111"))
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("保存") { !dlg.isShowing }
        assertEquals("新名字" to "13800001111", server.account().name to server.account().phone)
        assertEquals("新名字", a.b.pageMine.tvAccount.text.toString())
        assertEquals("账号 demo · 手机 13800001111", a.b.pageMine.tvWhoMine.text.toString())
    }

    /** 改密码框：两项都要填；服务器改好后关框，新密码能登录。 */
    @Test fun passwordDialogChecksAndChanges() {
        val a = editProfile()
        // The profile dialog's neutral button opens the password dialog; idle lets it appear.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        val dlg = dialog()
        // Empty fields are rejected before any request.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("原密码和新密码都要填", ShadowToast.getTextOfLatestToast())
        dlg.window!!.decorView.edit("原密码")!!.setText(StubServer.PASS)
        dlg.window!!.decorView.edit("新密码")!!.setText("newpass1")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("改好") { !dlg.isShowing }
        assertEquals("newpass1", server.account().password)
    }

    /**
     * Same depth-first walk as find, but matching an EditText whose hint starts with the given
     * text.
     */
    private fun View.edit(hint: String): EditText? {
        if (this is EditText && this.hint?.startsWith(hint) == true) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).edit(hint)?.let { return it }
        return null
    }

    /** 更新记录来自 changelog.json；检查更新发现新版进 UpdateActivity，下载替身的安装包后做签名核对。 */
    @Test fun changelogAndUpdate() {
        logIn()
        val a = launch()
        a.findViewById<View>(R.id.nav_mine)!!.performClick()
        a.b.pageMine.btnChangelog.performClick()
        until("更新记录") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val log = dialog().window!!.decorView
        // The stub's changelog lists three versions.
        assertTrue(log.find("共 3 个版本") != null)
        assertTrue(log.find("v0.2.83") != null)
        dialog().dismiss()

        a.b.pageMine.tvUpdate.performClick()
        var i: android.content.Intent? = null
        until("打开更新页") { started(UpdateActivity::class.java)?.also { i = it } != null }
        // The check finds 0.2.83 and passes it to UpdateActivity in the intent.
        assertEquals("0.2.83", i!!.getStringExtra(Updater.EXTRA_VERSION))
        // Allowing package installs lets UpdateActivity go on to the download dialog.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Robolectric.buildActivity(UpdateActivity::class.java, i).setup()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("下载完核对") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.window?.decorView?.find("安装包的包名或签名") != null }
        assertEquals("安装失败", dialog().window!!.decorView.find("安装失败")!!.text.toString())
        // After the package or signature check fails, the downloaded apk is deleted.
        assertFalse(File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "update_v0.2.83.apk").exists())
    }

    /** 检查更新的分支：已是最新、本机比服务器新、连不上服务器，各给各的提示。 */
    @Test fun updateCheckOutcomes() {
        logIn()
        val a = launch()
        a.findViewById<View>(R.id.nav_mine)!!.performClick()
        // A server code of 183 matches the local 183 shown on the home page, so the app is up to
        // date. Later, 180 is lower, so a dialog says the local build is newer.
        server.versionCode = 183
        a.b.pageMine.tvUpdate.performClick()
        until("已是最新") { ShadowToast.getTextOfLatestToast() == "已是最新版本 v0.2.82" }
        server.versionCode = 180
        a.b.pageMine.tvUpdate.performClick()
        until("本机更新") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialog().window!!.decorView.find("本机版本比服务器新") != null)
        // An unreachable server ends in a failure toast and no update page.
        prefs.baseUrl = "http://127.0.0.1:1"
        a.b.pageMine.tvUpdate.performClick()
        until("检查失败") { ShadowToast.getTextOfLatestToast().startsWith("检查失败") }
        assertNull(started(UpdateActivity::class.java))
    }

    /** 启动时的静默检查：有新版就进更新页；「稍后再说」过的版本不再弹。 */
    @Test fun startupCheckSkipsDismissedVersion() {
        logIn()
        // Resetting the last-check time makes the launch run its silent check.
        prefs.lastUpdateCheckAt = 0
        launch()
        until("启动检查") { started(UpdateActivity::class.java) != null }
        prefs.lastUpdateCheckAt = 0
        // Marks the stub's newer version as dismissed.
        prefs.updateDismissedCode = 184
        launch()
        // There is no event to wait for when nothing should happen, so this pumps for about 40 ×
        // 25 ms = 1 s of real time.
        repeat(40) { Thread.sleep(25); idle() }
        // The check still ran and recorded its time; it only skipped opening the page.
        assertTrue(prefs.lastUpdateCheckAt > 0)
        assertNull(started(UpdateActivity::class.java))
    }
}
