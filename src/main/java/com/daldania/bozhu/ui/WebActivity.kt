/*
 * Hosts a web page inside a WebView under a hand-built top bar with back, title and
 * open-in-browser controls, and offers a live-room mode for the same page. onCreate reads the URL,
 * title and room flag from the intent, builds the views in code and then loads the page. The
 * WebViewClient keeps pages on the starting host (and, in room mode, Douyin addresses) inside the
 * WebView and hands every other link to external(). In room mode, each finished page gets
 * DanmuJs.HOOK injected, and the page script reports back through RoomBridge into DanmuBus and
 * Logs.
 */
package com.daldania.bozhu.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.daldania.bozhu.App
import com.daldania.bozhu.core.DanmuBus
import com.daldania.bozhu.core.DanmuJs
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.RoomUrl

/**
 * 应用内 WebView 容器：带白色顶栏（返回 + 标题 + 带到浏览器）。
 * 返回键：WebView 有上一页则 goBack 否则退出。关闭时显式销毁 WebView。
 * 加载异常或没有可用浏览器时 Toast 提示。
 */
class WebActivity : AppCompatActivity() {

    /**
     * Stays null when the URL is empty and again after onDestroy, so every use goes through a
     * null-safe call.
     */
    private var web: WebView? = null
    private var progressBar: ProgressBar? = null
    private var title = ""
    /**
     * Index into the room-mode media list. It starts at 0 to match the mute script that
     * onPageFinished injects, and it resets to 0 whenever recreate() builds a new instance.
     */
    private var mediaAt = 0

    /**
     * The ARGB literals go past Int.MAX_VALUE, so they are Long and need toInt() to become colour
     * ints.
     */
    private val bgPage = 0xFFF5F6F8.toInt()
    private val bgBar = 0xFFFFFFFF.toInt()
    private val green = 0xFF16A34A.toInt()
    private val cText = 0xFF17181C.toInt()
    private val muted = 0xFF8A9199.toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        // 直播间模式：抖音域名留在页内，页面加载完注入弹幕脚本，回调经 DanmuJs.BRIDGE 进 DanmuBus
        val room = intent.getBooleanExtra(EXTRA_ROOM, false)
        val prefs = (application as App).prefs

        val ctx: Context = this
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bgPage) }

        // 顶栏：返回 + 标题 + 带到浏览器
        val topBar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(bgBar); setPadding(dp(10), dp(9), dp(10), dp(9))
        }
        topBar.addView(TextView(ctx).apply {
            text = "‹"; textSize = 26f; setTextColor(green)
            setPadding(dp(6), 0, dp(10), dp(2)); setOnClickListener { finish() }
        })
        topBar.addView(TextView(ctx).apply {
            text = title.ifEmpty { "AI 助播" }; textSize = 15.5f; setTextColor(cText)
            setTypeface(typeface, Typeface.BOLD); layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        if (room) {
            // 播放器声音：静音（默认，免得直播声混进麦）→ 出声 → 暂停 → 只放画面
            val media = listOf("静音" to { DanmuJs.MEDIA_MUTE }, "出声" to { DanmuJs.MEDIA_LIVE }, "暂停" to { DanmuJs.MEDIA_OFF }, "画面" to { DanmuJs.MEDIA_SHOW })
            topBar.addView(TextView(ctx).apply {
                text = media[0].first; textSize = 12f; setTextColor(muted); setPadding(dp(10), dp(4), dp(4), dp(4))
                setOnClickListener { mediaAt = (mediaAt + 1) % media.size; text = media[mediaAt].first; web?.evaluateJavascript(media[mediaAt].second(), null) }
            })
            topBar.addView(TextView(ctx).apply {
                text = if (prefs.roomDesktop) "电脑版" else "手机版"; textSize = 12f; setTextColor(muted); setPadding(dp(10), dp(4), dp(4), dp(4))
                // The user agent is fixed only when the WebView is built, so the activity is
                // recreated; the intent extras carry over to the new instance.
                setOnClickListener { prefs.roomDesktop = !prefs.roomDesktop; recreate() }
            })
            topBar.addView(TextView(ctx).apply {
                text = "诊断"; textSize = 12f; setTextColor(muted); setPadding(dp(10), dp(4), dp(4), dp(4))
                setOnClickListener { web?.evaluateJavascript(DanmuJs.DIAG, null) }
            })
        }
        topBar.addView(TextView(ctx).apply {
            text = "浏览器"; textSize = 12f; setTextColor(muted)
            setPadding(dp(10), dp(4), dp(4), dp(4)); setOnClickListener { external(url) }
        })
        root.addView(topBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // 进度条（加载时可见，加载完被隐藏）
        progressBar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progress = 12; visibility = View.VISIBLE
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(2))
        }
        root.addView(progressBar)

        // With no URL, only a message is shown and web stays null, so back and the browser button
        // have no page to use.
        if (url.isEmpty()) {
            root.addView(TextView(ctx).apply { text = "没有可打开的地址"; setTextColor(muted); setPadding(dp(20), dp(40), dp(20), dp(20)) })
            setContentView(root); return
        }

        val w = WebView(ctx).apply {
            setBackgroundColor(bgPage)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // In desktop room mode this appended suffix is lost, because the desktop string then
            // replaces the whole user agent.
            settings.userAgentString = settings.userAgentString + " AiZhubo/App" // 在 UA 末尾附加 App 标识
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            if (room && prefs.roomDesktop) settings.userAgentString = DESKTOP_UA
            // The bridge is registered before loadUrl so the page script can find it under
            // DanmuJs.BRIDGE.
            if (room) addJavascriptInterface(RoomBridge(), DanmuJs.BRIDGE)
        }
        web = w
        w.webChromeClient = object : WebChromeClient() {
            // Progress runs from 0 to 100, and the bar hides once it reaches 100.
            override fun onProgressChanged(view: WebView, newProgress: Int) { progressBar?.progress = newProgress; progressBar?.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE }
        }
        // 只有与起始地址同域的 http(s) 页面留在应用内 WebView，其它域名和自定义 scheme 一律交给系统。
        val internalHost = try { Uri.parse(url).host ?: "" } catch (_: Throwable) { "" }
        w.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the link itself; returning true means the link
            // was handed to external() instead.
            override fun shouldOverrideUrlLoading(view: WebView?, req: String?): Boolean {
                val u = req ?: return false
                val uri = Uri.parse(u)
                val sc = uri.scheme ?: ""
                if ((sc == "http" || sc == "https") && (uri.host == internalHost || room && RoomUrl.isDouyin(u))) {
                    return false // 同域页面 → 留在应用内 WebView
                }
                external(u); return true                                  // 其它域名或自定义 scheme → 系统处理
            }
            override fun onPageFinished(view: WebView?, u: String?) {
                progressBar?.visibility = View.GONE
                // This runs on every finished page, so the hook is injected again and sound is
                // muted again after each navigation.
                if (room) view?.evaluateJavascript(DanmuJs.HOOK + "\n" + DanmuJs.MEDIA_MUTE, null)
            }
        }
        root.addView(w, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // The view is already on screen before loading starts, so a thrown load error shows up
        // only as a toast.
        try { w.loadUrl(url) } catch (e: Throwable) { Toast.makeText(ctx, "加载失败：" + e.message, Toast.LENGTH_LONG).show() }
    }

    /** 带外链到系统浏览器（地址优先用传入 url，空则用当前页 url）。打不开时 Toast 提示。 */
    private fun external(url: String) {
        // An empty argument falls back to the current page URL; if that is also missing, nothing
        // happens.
        val target = url.ifEmpty { web?.url ?: "" }
        if (target.isEmpty()) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
        } catch (e: Throwable) {
            Toast.makeText(this, "这台手机没有可用的浏览器，请复制链接到电脑打开：" + target, Toast.LENGTH_LONG).show()
        }
    }

    override fun onBackPressed() {
        val w = web
        if (w != null && w.canGoBack()) w.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Blanking and stopping the page come before removing child views and destroying the
        // WebView. Any exception is swallowed so that super.onDestroy still runs.
        try { web?.apply { loadUrl("about:blank"); stopLoading(); removeAllViews(); destroy() } } catch (_: Throwable) {}
        web = null
        super.onDestroy()
    }

    /** 直播页里 window.AIBozhuJsb 的回调（在 WebView 的后台线程上被调）。 */
    inner class RoomBridge {
        /**
         * Both comment text and stats are forwarded as-is, including null.
         */
        @JavascriptInterface fun onComment(text: String?) { DanmuBus.push(text, DanmuBus.SRC_BROWSER) }
        @JavascriptInterface fun onStats(online: String?, total: String?) { DanmuBus.reportStats(online, total) }
        @JavascriptInterface fun onDanmuPing(tick: Int) { DanmuBus.scanCount++ }
        @JavascriptInterface fun onDiag(msg: String?) {
            Logs.sys("直播页：${msg.orEmpty()}")
            // The Toast needs the UI thread, so it is posted there from the bridge thread.
            runOnUiThread { Toast.makeText(this@WebActivity, msg.orEmpty(), Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Converts dp to pixels by truncating. For example, dp(10) at density 2.75 gives 27.5, which
     * becomes 27.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    companion object {
        const val EXTRA_URL = "web_url"
        const val EXTRA_TITLE = "web_title"
        const val EXTRA_ROOM = "web_room"
        // A desktop browser user agent, used only when room mode and prefs.roomDesktop are both
        // on.
        private const val DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"
        /** 从任意 Context 打开应用内浏览页。 */
        fun start(ctx: Context, url: String, title: String) {
            try {
                // No EXTRA_ROOM is set here, so pages opened this way always start in plain mode.
                // If the start fails, the user sees a short toast instead of a crash.
                ctx.startActivity(Intent(ctx, WebActivity::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title))
            } catch (e: Throwable) {
                Toast.makeText(ctx, "打不开：" + e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
