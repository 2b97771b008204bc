/*
 * Runs one live session inside a foreground service. onCreate publishes the instance, starts the
 * notification and builds the overlay card. It then creates the Brain, points its callbacks at the
 * card's views, loads the cached bootstrap config, starts TTS and starts the session. A coroutine
 * loop on IO ticks LiveSync every 2 seconds while the Brain runs, refetches config every 15 such
 * ticks and posts a counter redraw to the main thread; onDestroy undoes this setup. buildCard must
 * run before the callbacks are set, because they write into the card's text views.
 */
package com.daldania.bozhu.ui

import android.animation.ValueAnimator
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.daldania.bozhu.App
import com.daldania.bozhu.R
import com.daldania.bozhu.brain.Brain
import com.daldania.bozhu.core.DanmuBus
import com.daldania.bozhu.core.LiveConfig
import com.daldania.bozhu.core.LiveSync
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.Prefs
import com.daldania.bozhu.core.RoomStore
import com.daldania.bozhu.core.VoicePref
import com.daldania.bozhu.net.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 直播服务（前台）：为当前直播间持有唯一的 [Brain]，悬浮卡片显示正在说的话、主播状态与计数，
 * 带暂停/继续、「链路自检」和结束按钮；运行中每 2 秒跑一次 [LiveSync.tick] 同步网页控制台。
 */
class FloatService : Service() {

    companion object {
        /**
         * Volatile so that a write in onCreate or onDestroy is seen by readers on any thread.
         */
        @Volatile private var self: FloatService? = null
        /** 正在运行的服务，没有则为 null。 */
        fun instance(): FloatService? = self
    }

    /**
     * Read by renderCounts and the pause button, and set back to false when the Brain reports it
     * has stopped.
     */
    var running = false
    /**
     * Start time in ms for the minutes count; it is only used while running is true.
     */
    var startAt = 0L
    lateinit var tvSpeak: TextView
    lateinit var btnPause: TextView

    private lateinit var prefs: Prefs
    private lateinit var brain: Brain
    private lateinit var card: LinearLayout
    private lateinit var tvState: TextView
    private lateinit var tvHost: TextView
    private lateinit var tvCounts: TextView
    private var shown = false
    private var paused = false
    /**
     * Mic state from the Brain. The values 1, 2 and 3 map to the labels in renderBadge; any other
     * value shows as not capturing.
     */
    private var badge = 0
    private var lineOut = false
    /**
     * Main-thread handler for posting work from background threads.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val wm by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope. The scope is cancelled
     * in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        self = this
        prefs = (application as App).prefs
        // Uses notification id 1. On API 26+, notification() creates the channel before building.
        startForeground(1, notification())
        buildCard()
        DanmuBus.serviceRunning = true
        brain = Brain(this)
        // When the Brain says it is no longer running, the button goes back to 开始, so the next tap
        // calls startSession.
        brain.onState = { _, hint -> tvState.text = hint; if (!brain.isRunning) { running = false; btnPause.text = "开始" } }
        brain.onSpeakText = { text, tag -> tvSpeak.text = "【$tag】$text"; tvSpeak.visibility = View.VISIBLE }
        // 识别结果在后台线程回来
        brain.onHostSpeech = { text -> ui.post { tvHost.text = "主播：$text" } }
        brain.onHostBadge = { b -> badge = b; renderBadge() }
        brain.onRoute = { has -> lineOut = has; renderBadge() }
        // Refetches only while the session runs; otherwise it returns false without a network
        // call.
        brain.onReloadScript = { running && reloadConfig() }
        // Starts from the bootstrap JSON cached in prefs, which reloadConfig later replaces.
        brain.loadConfig(prefs.bootstrapJson)
        brain.initTts(EngineAvailabilityListener)
        startSession()
        // 控制台同步；每 30 秒重拉一次配置，服务端重生成的话术随之换上
        scope.launch {
            // Counts only ticks made while the Brain runs, so 15 of them give 30 seconds of live
            // time between refetches. For example, ticks 15, 30 and 45 refetch.
            var n = 0
            while (isActive) {
                delay(2000)
                if (brain.isRunning) { LiveSync.tick(brain, prefs); if (++n % 15 == 0) reloadConfig() }
                // The counters redraw every 2 seconds even when stopped, so the minutes show 0
                // once running is false.
                ui.post { renderCounts() }
            }
        }
    }

    /**
     * The system does not recreate the service on its own after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() {
        self = null
        DanmuBus.serviceRunning = false
        // Stops the loop before the Brain is released.
        scope.cancel()
        brain.release()
        // The card is attached to the window manager only when overlay permission existed, which
        // shown records.
        if (shown) wm.removeView(card)
        super.onDestroy()
    }

    /** 声音选择变了：新的 pick 交给正在跑的 Brain，下一句生效。 */
    fun reloadVoice() {
        VoicePref.load(prefs)
        brain.setVoicePick(prefs.voicePick)
    }

    /** 圆角纯色背景。 */
    fun round(color: Int, radiusDp: Int): GradientDrawable = GradientDrawable().apply {
        // The radius is given in dp and multiplied by the display density. For example, 12 dp at
        // density 3 is 36 px.
        setColor(color); cornerRadius = radiusDp * resources.displayMetrics.density
    }

    /** 开播后的提示：说明本场怎么跑。 */
    fun showRuntimeHint() {
        tvSpeak.text = if (brain.micYield) "纯播模式：麦克风让给抖音，AI 念稿、回弹幕" else "运行中：AI 念稿、回弹幕，主播开口会让路"
        tvSpeak.visibility = View.VISIBLE
    }

    /** 计数行：弹幕总数、在线人数、待播条数、本段时长。 */
    fun renderCounts() {
        // Whole minutes since startAt, rounded down: 150000 ms gives 2.
        val min = if (running) (System.currentTimeMillis() - startAt) / 60_000 else 0
        // A negative online count shows as "-".
        tvCounts.text = "弹幕 ${DanmuBus.total} · 在线 ${DanmuBus.online.takeIf { it >= 0 } ?: "-"} · 待播 ${brain.queueSnapshot().size} · ${min} 分钟"
    }

    /** 卡片高度动画到 [to] 像素，结束（或被取消）时调用 [onEnd]。 */
    fun animateCardHeight(to: Int, onEnd: () -> Unit) {
        // Without an attached card there is nothing to animate, so onEnd runs at once and the End
        // button still reaches stopSelf.
        if (!shown) return onEnd()
        val lp = card.layoutParams
        ValueAnimator.ofInt(card.height, to).apply {
            duration = 200
            // Each frame writes the new height into the window layout params. The overlay resizes
            // only through updateViewLayout.
            addUpdateListener { lp.height = it.animatedValue as Int; wm.updateViewLayout(card, lp) }
            addListener(CardHeightAnimatorListener(onEnd))
        }.start()
    }

    /**
     * Uses the anchor id from the Brain's current config and the loopRequired setting.
     */
    private fun startSession() = brain.start(brain.cfg.anchorId, prefs.loopRequired, ToggleRunCallback(this))

    /** 重拉 bootstrap 并套用到本场；成功返回 true。 */
    private fun reloadConfig(): Boolean = try {
        // The reply is cached in prefs before it is applied, so the next service start loads the
        // newest config.
        val j = Api.bootstrap(prefs.baseUrl, prefs.token, 0)
        prefs.bootstrapJson = j.toString()
        brain.applyLiveConfig(LiveConfig(VoicePref.applyTo(j)))
        true
    } catch (e: Exception) { Logs.err("重拉话术失败：${e.message}"); false }

    /**
     * The line is rebuilt from both badge and lineOut, so either callback redraws all of it. For
     * example, badge 2 with lineOut true reads 🗣 主播在说 · 内录头.
     */
    private fun renderBadge() {
        val mic = when (badge) { 1 -> "🎤 在听"; 2 -> "🗣 主播在说"; 3 -> "✋ 已让路"; else -> "🎤 未采音" }
        tvHost.text = "$mic · ${if (lineOut) "内录头" else "外放档"}"
    }

    private fun notification(): android.app.Notification {
        // Channels exist only from API 26 on. The id live must match the one the builder uses
        // below.
        if (Build.VERSION.SDK_INT >= 26) (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel("live", getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW))
        return NotificationCompat.Builder(this, "live").setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.channel_name)).setOngoing(true).build()
    }

    private fun buildCard() {
        fun tv(size: Float, color: Int) = TextView(this).apply { textSize = size; setTextColor(color) }
        fun button(label: String, color: Int, click: () -> Unit) = tv(14f, Color.WHITE).apply {
            // This padding is in raw pixels, not dp.
            text = label; gravity = Gravity.CENTER; setPadding(24, 12, 24, 12); background = round(color, 12)
            setOnClickListener { click() }
        }
        val room = RoomStore(this).active()
        card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24, 20, 24, 20); background = round(Color.parseColor("#e6111827"), 16)
        }
        card.addView(tv(13f, Color.parseColor("#fbbf24")).apply { text = room?.let { "${it.slot}号 · ${it.name}" } ?: getString(R.string.app_name) })
        tvState = tv(12f, Color.LTGRAY).also { card.addView(it) }
        tvSpeak = tv(15f, Color.WHITE).also { card.addView(it) }
        tvHost = tv(12f, Color.LTGRAY).also { card.addView(it) }
        tvCounts = tv(12f, Color.LTGRAY).also { card.addView(it) }
        btnPause = button("开始", Color.parseColor("#2563eb")) {
            // If not running, the tap starts a session. If running, it toggles the console pause;
            // resuming calls ToggleRunCallback with true and an empty hint.
            if (!running) startSession()
            else {
                paused = !paused
                brain.setPausedByConsole(paused)
                if (paused) { btnPause.text = "继续"; btnPause.background = round(Color.parseColor("#16a34a"), 12) }
                else ToggleRunCallback(this)(true, "")
            }
        }
        val row = LinearLayout(this).apply { setPadding(0, 12, 0, 0) }
        row.addView(btnPause)
        row.addView(button("链路自检", Color.parseColor("#475569")) { brain.selfCheck { tvSpeak.text = "自检 ${it.score} 分：${it.verdict}" } })
        // Stops the Brain and collapses the card to height 0, and only then stops the service,
        // whose onDestroy removes the card.
        row.addView(button("结束", Color.parseColor("#dc2626")) { brain.stop(); animateCardHeight(0) { stopSelf() } })
        card.addView(row)
        // 没有悬浮窗权限就只跑服务，不显示卡片
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) return
        val type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        // Not focusable, so key input and focus stay with the app underneath. The card spans the
        // full width and is pinned to the top.
        wm.addView(card, WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP })
        shown = true
    }
}
