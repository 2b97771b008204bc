/*
 * Drives MainActivity through its own widgets, page by page. Each test launches the activity,
 * often after logIn has seeded prefs, and then checks page visibility, prefs values, RoomStore
 * rows, and what the stub server recorded in actions or in its account. Anything that waits on a
 * network reply goes through until. Purely local UI changes are asserted right after the click.
 * Tests that need onResume to run again keep the ActivityController and call pause().resume().
 */
package com.daldania.bozhu

import android.Manifest
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.daldania.bozhu.core.DanmuBus
import com.daldania.bozhu.core.DanmuJs
import com.daldania.bozhu.core.Room
import com.daldania.bozhu.core.RoomStore
import com.daldania.bozhu.ui.CustomScriptActivity
import com.daldania.bozhu.ui.FloatService
import com.daldania.bozhu.ui.ReportActivity
import com.daldania.bozhu.ui.SceneActivity
import com.daldania.bozhu.ui.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** 启动、登录、首页、工作台、直播间页、直播间网页，都从 MainActivity 自己的控件点起。 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppHarness() {

    /** 没登录是登录页（无底栏）；登录后底栏切 首页 / 工作台 / 我的，顶栏跟着换。 */
    @Test fun startShowsLoginThenPagesByBottomNav() {
        // With no token in prefs, the first launch shows only the login box.
        val a0 = launch()
        assertEquals(View.VISIBLE, a0.b.boxLogin.root.visibility)
        assertEquals(View.GONE, a0.b.pageHome.root.visibility)
        assertEquals(View.GONE, a0.b.bottomNav.visibility)

        logIn()
        // A second launch after logIn reads the saved token and opens on the home page.
        val a = launch()
        assertEquals(View.VISIBLE, a.b.pageHome.root.visibility)
        assertEquals("首页", a.b.topBar.title)
        // Each bottom-nav click shows one page, hides the others and retitles topBar.
        a.findViewById<View>(R.id.nav_work)!!.performClick()
        assertEquals(View.VISIBLE, a.b.pageWork.root.visibility)
        assertEquals(View.GONE, a.b.pageHome.root.visibility)
        assertEquals("工作台", a.b.topBar.title)
        a.findViewById<View>(R.id.nav_mine)!!.performClick()
        assertEquals(View.VISIBLE, a.b.pageMine.root.visibility)
        assertEquals("我的", a.b.topBar.title)
    }

    /** 输入账号密码点登录 → 令牌、名字、bootstrap 存好，进首页。 */
    @Test fun loginSavesTokenNamesAndBootstrap() {
        val a = launch()
        // The padded " demo " is saved as "demo", so the user name is trimmed before use.
        a.b.boxLogin.etUser.setText(" demo ")
        a.b.boxLogin.etPass.setText("demo123")
        a.b.boxLogin.btnLogin.performClick()
        until("进首页") { a.b.pageHome.root.visibility == View.VISIBLE }
        assertTrue(prefs.isLogged)
        assertEquals("demo", prefs.loginName)
        assertEquals("演示主播", prefs.userName)
        assertTrue(prefs.bootstrapJson.contains("\"voices\""))
        assertTrue(prefs.bootstrapAt > 0)
        // The stub records actions in order: exactly register and then bootstrap, with nothing
        // else.
        assertEquals(listOf("client.register", "client.bootstrap"), server.actions)
    }

    /** 登录的错：空字段不发请求；密码错时显示服务器的话；两种都什么也不存。 */
    @Test fun loginMistakesAreToldAndNothingSaved() {
        val a = launch()
        a.b.boxLogin.etUser.setText("demo")
        // The password is left empty, so the toast appears synchronously and no request reaches
        // the server.
        a.b.boxLogin.btnLogin.performClick()
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast())
        assertTrue(server.actions.isEmpty())

        a.b.boxLogin.etPass.setText("wrong")
        a.b.boxLogin.btnLogin.performClick()
        // Waits until btnLogin is enabled again, which is the visible sign that the rejected
        // request has finished.
        until("登录被拒") { a.b.boxLogin.btnLogin.isEnabled }
        assertEquals("登录失败：账号或密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.isLogged)
        assertEquals("", prefs.loginName)
        assertEquals("", prefs.bootstrapJson)
        assertEquals(View.VISIBLE, a.b.boxLogin.root.visibility)
    }

    /** 首页显示版本号，「去开播」到工作台。 */
    @Test fun homeShowsVersionAndGoesToWork() {
        logIn()
        val a = launch()
        assertEquals("v0.2.82（183）", a.b.pageHome.tvHomeVer.text.toString())
        a.b.pageHome.btnGoWork.performClick()
        assertEquals(View.VISIBLE, a.b.pageWork.root.visibility)
    }

    /** 直播间按编号列出；点一个打开并设为当前；开始直播先要悬浮窗权限，授权回来起计时，把载体、话术交给服务器，再按新的 bootstrap 开播。 */
    @Test fun workListsRoomsAndGoesLive() {
        logIn()
        // The rooms are stored before launch so the work page lists them when it is created.
        val store = RoomStore(app)
        store.upsert(Room(name = "一店", scriptRaw = "欢迎来到直播间"))
        // totalSec 5400 is 5400 / 3600 = 1.5 h, which the row shows with two decimals as "累计
        // 1.50h".
        val two = store.upsert(Room(name = "二店", carrier = "lead", scriptRaw = "今天上新", totalSec = 5400))
        // The controller is kept so pause/resume can be driven later.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        a.b.pageHome.btnGoWork.performClick()
        val w = a.b.pageWork
        assertEquals("我的直播间（2）", w.tvRoomCount.text.toString())
        assertEquals(View.GONE, w.tvRoomsEmpty.visibility)
        // Child 1 is the second room inserted, so rows follow insertion order.
        assertEquals(2, w.boxRooms.childCount)
        assertTrue(w.boxRooms.getChildAt(1).find("累计 1.50h") != null)
        // btnOpen stays disabled until a room has been made current.
        assertFalse(w.btnOpen.isEnabled)

        // Tapping a row opens its room page; going back leaves that room as the current slot.
        w.boxRooms.getChildAt(1).performClick()
        assertEquals(View.VISIBLE, a.b.pageRoom.root.visibility)
        assertEquals("二店", a.b.pageRoom.etRoomName.text.toString())
        a.b.pageRoom.tvRoomBack.performClick()
        assertEquals("二店", w.tvSlotName.text.toString())
        assertEquals("当前", w.tvSlotState.text.toString())

        w.btnOpen.performClick()
        // Without overlay permission, the tap only sends the user to the overlay settings screen,
        // and timing does not start (timingId stays 0).
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertEquals(0L, store.timingId())
        ShadowSettings.setCanDrawOverlays(true)
        // Resuming after the grant is what starts timing for the current room.
        c.pause().resume()
        assertEquals(two.id, store.timingId())
        assertEquals("直播中", w.tvSlotState.text.toString())
        // The service starts only after the server round trip, so this waits before checking the
        // carrier, the script and the refreshed bootstrap.
        until("直播服务启动") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(FloatService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("lead", server.account().carrier)
        assertEquals("今天上新", server.account().custom.getString("text"))
        assertTrue(prefs.bootstrapJson.contains("今天上新"))
    }

    /** 开播的权限：缺什么列什么，「去授权」一项项要：先麦克风，再悬浮窗，最后无障碍设置。 */
    @Test fun workAsksForMissingPermissionsInTurn() {
        logIn()
        val a = launch()
        a.b.pageHome.btnGoWork.performClick()
        val w = a.b.pageWork
        // Three items are missing at first. They are then requested one at a time: microphone,
        // overlay, accessibility.
        assertEquals("还差 3 项权限", w.tvPermBrief.text.toString())
        assertTrue(w.tvInnerRec.text.startsWith("🔈 外放中"))
        assertEquals("界面弹幕：未开（点这里开启）", w.tvUiDanmu.text.toString())
        w.btnPerm.performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The permission result is delivered by hand, and the brief count drops from 3 to 2.
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        assertEquals("还差 2 项权限", w.tvPermBrief.text.toString())
        w.btnPerm.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        // Empty arrays just trigger the refresh, which now sees the overlay flag set.
        a.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        assertEquals("缺：无障碍（读抖音界面弹幕）", w.tvPerm.text.toString())
        w.btnPerm.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Tapping the accessibility step also sets prefs.uiDanmu.
        assertTrue(prefs.uiDanmu)
    }

    /** 新建直播间，逐项编辑并保存；链接清洗后告诉用户；载体和话术交给服务器；弹幕与开关进 prefs；最后删除。 */
    @Test fun roomPageEditsSavesAndDeletes() {
        logIn()
        val a = launch()
        a.b.pageHome.btnGoWork.performClick()
        a.b.pageWork.btnNewRoom.performClick()
        val p = a.b.pageRoom
        assertEquals(View.VISIBLE, p.root.visibility)
        p.etRoomName.setText("三店")
        // Pasted text with a link around it. By the time the platKs tap is handled, the field
        // holds only the bare URL and a toast names it.
        p.etRoom.setText("快来看 https://live.douyin.com/123456789 正在直播")
        p.platKs.performClick()
        assertEquals("已从粘贴的内容里提取出直播间链接：https://live.douyin.com/123456789", ShadowToast.getTextOfLatestToast())
        assertEquals("https://live.douyin.com/123456789", p.etRoom.text.toString())
        p.carEcom.performClick()
        assertTrue(p.tvCarrierTip.text.startsWith("电商"))
        // The carrier change is sent to the server in the background.
        until("载体交给服务器") { server.account().carrier == "ecom" }

        p.etScriptRaw.setText("第一句\n\n第二句\n第三句")
        // In line mode the three non-blank lines count as 3.
        assertEquals("共 3 句", p.tvScriptCount.text.toString())
        p.rbModePara.isChecked = true
        // In paragraph mode the blank line splits the text into "第一句" and "第二句\n第三句", which gives
        // 2.
        assertEquals("共 2 句", p.tvScriptCount.text.toString())
        p.btnRoomSave.performClick()
        until("话术交给服务器") { ShadowToast.getTextOfLatestToast() == "话术已保存，云端共 2 句" }
        // The server keeps the raw text unchanged, together with the mode.
        assertEquals("第一句\n\n第二句\n第三句", server.account().custom.getString("text"))
        assertEquals("para", server.account().custom.getString("mode"))

        // single() also checks that saving created exactly one row.
        val saved = RoomStore(app).all().single()
        assertEquals(listOf("三店", "ks", "ecom", "https://live.douyin.com/123456789", "para", "2"),
            listOf(saved.name, saved.platform, saved.carrier, saved.roomUrl, saved.scriptMode, "${saved.lines}"))
        // The first stored room gets slot "1号".
        assertEquals("1号", p.tvSlotChip.text.toString())
        assertEquals("https://live.douyin.com/123456789", prefs.roomUrl)

        p.tvAdvToggle.performClick()
        assertEquals(View.VISIBLE, p.boxAdv.visibility)
        p.rbInterval.isChecked = true
        p.etDanmuSec.setText("1")
        p.etDanmuKeywords.setText("价格,发货")
        p.btnSaveDanmu.performClick()
        assertEquals(listOf("interval", "3", "价格,发货"), listOf(prefs.danmuMode, "${prefs.danmuIntervalSec}", prefs.danmuKeywords))
        // The interval entered as 1 is saved and shown back as 3.
        assertEquals("3", p.etDanmuSec.text.toString())
        p.swDebug.isChecked = true
        p.swReadName.isChecked = false
        // The switches write to prefs as soon as they are toggled, with no save tap.
        assertTrue(prefs.debugMode)
        assertFalse(prefs.readName)

        p.btnClearRoom.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the work queued by the confirm button run before the store is checked.
        idle()
        assertTrue(RoomStore(app).all().isEmpty())
        assertEquals(View.VISIBLE, a.b.pageWork.root.visibility)
    }

    /** 场景向导、自定义话术、复盘的入口：房间页的「AI 生成话术」「话术进阶」，一场结束回到应用时打开本场复盘。 */
    @Test fun roomPageAndFinishedSessionOpenTheirPages() {
        logIn()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup()
        a.get().b.pageHome.btnGoWork.performClick()
        a.get().b.pageWork.btnNewRoom.performClick()
        a.get().b.pageRoom.btnGenScript.performClick()
        // started skips intents for other activities while looking for this one.
        assertNotNull(started(SceneActivity::class.java))
        a.get().b.pageRoom.tvScriptAdv.performClick()
        assertNotNull(started(CustomScriptActivity::class.java))
        // A pending report id in prefs is what makes the next resume open ReportActivity.
        prefs.pendingReport = 7
        a.pause().resume()
        assertNotNull(started(ReportActivity::class.java))
    }

    /** 直播间网页打开 RoomUrl.normalize(prefs.roomUrl)，加载完注入 HOOK，桥把弹幕、人数、心跳送进 DanmuBus。 */
    @Test fun roomBrowserLoadsRoomAndFeedsDanmuBus() {
        logIn()
        val a = launch()
        a.b.pageHome.btnGoWork.performClick()
        a.b.pageWork.btnNewRoom.performClick()
        // The URL is typed in but never saved; the browser button still opens it.
        a.b.pageRoom.etRoom.setText("https://live.douyin.com/987654321")
        a.b.pageRoom.btnRoomBrowser.performClick()
        val i = started(WebActivity::class.java)!!
        assertEquals("https://live.douyin.com/987654321", i.getStringExtra(WebActivity.EXTRA_URL))
        assertTrue(i.getStringExtra(WebActivity.EXTRA_TITLE)!!.contains("抖音未登录"))

        val web = Robolectric.buildActivity(WebActivity::class.java, i).setup().get()
        val wv = web.window.decorView.first(WebView::class.java)!!
        assertEquals("https://live.douyin.com/987654321", shadowOf(wv).lastLoadedUrl)
        // The shadow WebView never loads anything, so onPageFinished is called by hand to trigger
        // the hook injection.
        shadowOf(wv).webViewClient.onPageFinished(wv, "https://live.douyin.com/987654321")
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.startsWith(DanmuJs.HOOK))

        // DanmuBus is global and outlives tests, so it is cleared to make recent(1) see only the
        // comment below.
        DanmuBus.clear()
        val bridge = shadowOf(wv).getJavascriptInterface(DanmuJs.BRIDGE) as WebActivity.RoomBridge
        bridge.onComment("小王：多少钱")
        // The string counts reach the bus as the integers 12 and 3400.
        bridge.onStats("12", "3400")
        bridge.onDanmuPing(1)
        val item = DanmuBus.recent(1).single()
        assertEquals("小王：多少钱", item.text)
        assertEquals(DanmuBus.SRC_BROWSER, item.source)
        assertEquals(listOf(12, 3400, 1), listOf(DanmuBus.online, DanmuBus.totalView, DanmuBus.scanCount))
    }
}
