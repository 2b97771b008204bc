/*
 * Gives Robolectric tests of MainActivity a base that runs against a local StubServer. Before each
 * test a fresh server is started and prefs.baseUrl is pointed at it, so the app's own Api calls
 * and the ones made here all reach that server; after the test the server is stopped. logIn writes
 * the token, names and bootstrap JSON straight into prefs, so a later launch starts signed in.
 * until pumps the main looper while background requests finish, and the View extensions walk the
 * view tree depth-first to find, click and inspect widgets.
 */
package com.daldania.bozhu

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.daldania.bozhu.net.Api
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/** MainActivity 跑在 Robolectric 里、prefs.baseUrl 指向本机替身服务器。 */
abstract class AppHarness {
    lateinit var server: StubServer
    /**
     * Looked up on every access and cast to App, which the prefs getter below depends on.
     */
    val app: App get() = RuntimeEnvironment.getApplication() as App
    val prefs get() = app.prefs

    @Before fun startServer() {
        // The server must be started first, because its baseUrl is copied into prefs on the next
        // line.
        server = StubServer().start()
        prefs.baseUrl = server.baseUrl
    }

    @After fun stopServer() = server.stop()

    /** 用替身账号登录（令牌 + bootstrap），并记下刚查过更新，免得启动时的更新检查插进来。 */
    fun logIn() {
        val r = Api.register(prefs.baseUrl, StubServer.USER, StubServer.PASS, prefs.deviceId, "test", "0.2.82")
        prefs.token = r.getString("token"); prefs.loginName = StubServer.USER; prefs.userName = r.getString("name")
        // Uses the token saved on the line above, so register has to succeed before bootstrap is
        // called.
        prefs.bootstrapJson = Api.bootstrap(prefs.baseUrl, prefs.token, 0).toString()
        // startupCheckSkipsDismissedVersion sets this back to 0 when it wants the launch-time
        // check to run.
        prefs.lastUpdateCheckAt = System.currentTimeMillis()
    }

    /**
     * setup() takes the activity through create, start and resume, so the returned instance
     * already shows its first page.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Runs every task already due on the main looper without moving its clock forward.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** 主线程一边前进 50ms 一边等后台请求回来。 */
    fun until(what: String, cond: () -> Boolean) {
        // The deadline is wall-clock time, 15 s from now; fail throws, which ends the loop.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("等不到：$what")
            // The real sleep lets background threads progress, and idleFor then advances the
            // paused looper clock by 50 ms. For example, a callback posted with a 120 ms delay
            // runs during the third pass.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** 跳过别的，取下一个启动到 [cls] 的 Intent。 */
    fun started(cls: Class<*>): Intent? {
        // Each read pops one intent from the queue, so intents that do not match are consumed and
        // later calls never see them. Returns null once the queue is empty.
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: return null
            if (i.component?.className == cls.name) return i
        }
    }

    /** 视图树里文字等于 / 开头是 [text] 的 TextView。 */
    fun View.find(text: String): TextView? {
        // Searches pre-order: this view first, then children in index order, and the first match
        // wins.
        if (this is TextView && this.text.toString().startsWith(text)) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(text)?.let { return it }
        return null
    }

    /** 视图树里第一个 [cls]。 */
    fun <T : View> View.first(cls: Class<T>): T? {
        // isInstance also accepts subclasses of cls.
        if (cls.isInstance(this)) return cls.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).first(cls)?.let { return it }
        return null
    }

    /**
     * Throws IllegalStateException naming the missing text instead of returning null.
     */
    fun View.click(text: String) = (find(text) ?: error("没有「$text」")).performClick()

    /** 视图树里所有的 View（含自己）。 */
    fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** 视图树里文字正好是 [s] 的 TextView。 */
    fun View.text(s: String): View = all().first { it is TextView && it.text.toString() == s }

    /** 忙时状态行以「…」结尾。 */
    fun View.busy() = all().any { it is TextView && it.text.endsWith("…") }
}
