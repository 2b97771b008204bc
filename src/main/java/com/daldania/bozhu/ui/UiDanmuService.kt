/*
 * Runs as an accessibility service that reads live-room comments from the Douyin window's node
 * tree and carries out queued tap commands there. When connected, it sets its event types and
 * flags, then starts two loops on one main-looper Handler: tick rescans every 1200 ms, and
 * actionTick polls DouyinAction every 150 ms. Content, scroll and window events from Douyin only
 * schedule an extra quick scan 80 ms later. Each scan finds Douyin roots, reads rows from list
 * containers or a screen-zone fallback, and cleans them through DanmuFilter. A first priming pass
 * marks what is already on screen, and later scans push only unseen lines to DanmuBus, with status
 * reported through UiDanmu and Logs.
 */
package com.daldania.bozhu.ui

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.graphics.Path
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import com.daldania.bozhu.App
import com.daldania.bozhu.brain.Brain
import com.daldania.bozhu.core.DanmuBus
import com.daldania.bozhu.core.DanmuFilter
import com.daldania.bozhu.core.DouyinAction
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.Prefs
import com.daldania.bozhu.core.UiDanmu

/**
 * 从抖音直播画面的评论区读弹幕，另外执行语音点按指令（点讲解/商品）。
 * 需要用户在系统无障碍里手动开启。
 */
class UiDanmuService : AccessibilityService() {

    /**
     * Every runnable here and the gesture callback are posted to this Handler, so scans and tap
     * commands run one after another on the main thread.
     */
    private val h = Handler(Looper.getMainLooper())
    /**
     * Remembers handled lines: mark records a line without pushing it, first(line) gates each
     * push, and reset clears it whenever priming starts over.
     */
    private val dedup = DanmuFilter.Deduper()
    private var prefs: Prefs? = null
    private var primed = false      // 是否已把当前画面的旧评论记入去重，避免把旧评论当新弹幕发出去
    /**
     * Counts consecutive scans with no feed lines. Three in a row while primed drop the priming,
     * and the count returns to 0 when rows appear or Douyin is not in the foreground.
     */
    private var emptyRuns = 0
    /**
     * Last status passed to note, so the log only gets a line when the status text changes.
     */
    private var lastNote = ""
    /**
     * Start time of the latest scanOnce; onAccessibilityEvent skips quick scans within 400 ms of
     * it.
     */
    private var scannedOnceAt = 0L

    override fun onServiceConnected() {
        super.onServiceConnected()
        prefs = (application as App).prefs
        // Each connection starts unprimed with an empty dedup, so the first successful scan only
        // memorizes the screen.
        UiDanmu.connected = true
        UiDanmu.resetRun()
        primed = false
        emptyRuns = 0
        dedup.reset()
        // 监听内容刷新、窗口切换和滚动
        serviceInfo = (serviceInfo ?: AccessibilityServiceInfo()).apply {
            eventTypes = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED or
                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                AccessibilityEvent.TYPE_VIEW_SCROLLED
            feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            notificationTimeout = 120
            // 读取不重要的节点，并能取到所有交互窗口（分屏时也能找到抖音窗口）
            flags = flags or
                AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS or
                AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
        }
        Logs.sys("界面弹幕服务已连接（只读抖音评论区；语音指令可点讲解）")
        // Removing before posting keeps a repeated connection from running two copies of each
        // loop.
        h.removeCallbacks(tick)
        h.post(tick)
        h.removeCallbacks(actionTick)
        h.post(actionTick)
    }

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        // 只用来加速：抖音窗口里刚刷了内容就提前扫一次（至少隔 400ms）。
        val pkg = e?.packageName?.toString()
        if (!UiDanmu.isDouyin(pkg)) return
        if (e?.eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED &&
            e?.eventType != AccessibilityEvent.TYPE_VIEW_SCROLLED &&
            e?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        // Example: a scan started 250 ms ago drops the event; at 500 ms the pending quick scan is
        // removed and re-posted, so a burst of events collapses into one scan.
        val gap = System.currentTimeMillis() - scannedOnceAt
        if (gap < 400) return
        h.removeCallbacks(quick); h.postDelayed(quick, 80)
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        UiDanmu.connected = false
        // tick and actionTick re-post themselves, so they must be removed here or they keep
        // running.
        h.removeCallbacks(tick)
        h.removeCallbacks(quick)
        h.removeCallbacks(actionTick)
        super.onDestroy()
    }

    private val tick = object : Runnable {
        override fun run() {
            // 单次扫描内部抛异常也不能让轮询停掉——quick 同理
            try {
                scanOnce()
            } catch (t: Throwable) {
                Logs.err("界面弹幕扫描异常: ${t.message ?: t.javaClass.simpleName}")
            }
            // Re-posted after the try/catch, so a throwing scan still schedules the next one.
            h.postDelayed(this, 1200)
        }
    }

    /**
     * One-shot scan scheduled by onAccessibilityEvent; it does not re-post itself, and the steady
     * cadence comes from tick.
     */
    private val quick = Runnable {
        try {
            scanOnce()
        } catch (t: Throwable) {
            Logs.err("界面弹幕扫描异常: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    /**
     * 轮询执行语音点按指令（见 [DouyinAction]）。150ms 一拍地看队列，有就做、没就歇。
     */
    private val actionTick = object : Runnable {
        override fun run() {
            try {
                // At most one command is handled per beat; a null result means nothing to do until
                // the next beat.
                DouyinAction.take()?.let { runAction(it) }
            } catch (t: Throwable) {
                // 单拍抛错不能掐死轮询
                Logs.err("语音指令执行异常: ${t.message ?: t.javaClass.simpleName}")
            }
            h.postDelayed(this, 150)
        }
    }

    /** 执行一条点按指令：按文字找可点的无障碍节点点击，找不到就按命中文字节点的屏幕坐标点一次。 */
    private fun runAction(cmd: DouyinAction.Cmd) {
        // Commands older than MAX_AGE_MS are finished as failed instead of being tapped late.
        if (System.currentTimeMillis() - cmd.ts > DouyinAction.MAX_AGE_MS) {
            DouyinAction.finish(cmd, false, "指令已过期")
            return
        }
        // ACT_EXPLAIN uses explainNodeKeys; every other action uses linkNodeKeys.
        val keys = if (cmd.action == DouyinAction.ACT_EXPLAIN) DouyinAction.explainNodeKeys
        else DouyinAction.linkNodeKeys
        val roots = douyinRoots()
        if (roots.isEmpty()) {
            DouyinAction.finish(cmd, false, "抖音不在前台")
            return
        }
        // 第一优先：按文字在无障碍节点树里找可点的节点，直接点节点本身。
        var found: AccessibilityNodeInfo? = null
        // Stops at the first clickable, enabled hit, searching roots in order and keys in order
        // within each root, so earlier keys win inside a window.
        findText@ for (root in roots) {
            for (key in keys) {
                val hits = root.findAccessibilityNodeInfosByText(key)
                val n = hits?.firstOrNull { it.isClickable && it.isEnabled } ?: continue
                found = n
                break@findText
            }
        }
        // 第二优先：有这几个字但没有可点节点——取第一个命中节点的屏幕坐标中心，
        // 用 dispatchGesture 模拟一次点击。
        if (found == null) {
            var best: Rect? = null
            // Same search order, but it takes the first hit of any kind and keeps it only if its
            // on-screen rect has positive size.
            rootLoop@ for (root in roots) for (key in keys) {
                val hits = root.findAccessibilityNodeInfosByText(key)
                val hit = hits?.firstOrNull() ?: continue
                val r = screenBounds(hit)
                if (r.width() > 0 && r.height() > 0) {
                    best = r
                    break@rootLoop
                }
            }
            val b = best
            if (b != null) {
                // Single-point path at the rect centre: bounds (100,1800)-(300,1900) give a tap at
                // (200,1850), starting at once and lasting 60 ms.
                val path = Path().apply { moveTo(b.centerX().toFloat(), b.centerY().toFloat()) }
                val gesture = GestureDescription.Builder()
                    .addStroke(GestureDescription.StrokeDescription(path, 0, 60))
                    .build()
                // The outcome arrives later through the callback on h, which calls finish.
                val dispatched = dispatchGesture(gesture, object : AccessibilityService.GestureResultCallback() {
                    override fun onCompleted(g: GestureDescription?) {
                        DouyinAction.finish(cmd, true, "已坐标点击讲解/商品")
                    }
                    override fun onCancelled(g: GestureDescription?) {
                        DouyinAction.finish(cmd, false, "手势被系统取消")
                    }
                }, h)
                // 下发被拒时回调不会到，必须在这里落结果。
                if (!dispatched) DouyinAction.finish(cmd, false,
                    "手势下发被拒（没开 canPerformGestures?）")
                // Returning here keeps the not-found branch below from finishing the same command
                // a second time.
                return
            }
        }
        if (found != null) {
            // Label for the result message: text, else content description, else empty.
            val desc = found.text?.toString() ?: found.contentDescription?.toString() ?: ""
            val ok = found.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            DouyinAction.finish(cmd, ok, if (ok) "已点「$desc」" else "节点点击失败")
            return
        }
        // 找不到：把扫到的可点文字写进结果，便于看出该加什么 key。
        val seen = linkedSetOf<String>()
        // Depth-first walk capped at depth 14, with a 200-node budget held in an IntArray so all
        // roots draw from one count.
        fun dump(n: AccessibilityNodeInfo?, depth: Int, budget: IntArray) {
            if (n == null || budget[0] <= 0 || depth > 14) return
            budget[0]--
            val t = (n.text?.toString() ?: n.contentDescription?.toString())?.trim()
            if (!t.isNullOrEmpty() && t.length <= 12 && n.isClickable) seen.add(t)
            for (i in 0 until n.childCount) dump(n.getChild(i), depth + 1, budget)
        }
        val budget = intArrayOf(200)
        for (r in roots) dump(r, 0, budget)
        // Only the first 12 collected labels are listed.
        DouyinAction.finish(cmd, false,
            "没找到「${keys.joinToString("/")}」控件，候选可点文字："
                + seen.take(12).joinToString(","))
    }

    private fun scanOnce() {
        // Before onServiceConnected sets prefs, nothing runs, not even the timestamp update.
        val pf = prefs ?: return
        scannedOnceAt = System.currentTimeMillis()
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (!pf.uiDanmu) { note("面板里没开「界面弹幕」"); return }
        if (pm != null && !pm.isInteractive) {
            note("屏幕熄了")
            return
        }

        val roots = douyinRoots()
        if (roots.isEmpty()) {
            note("抖音不在前台")
            // Leaving Douyin resets emptyRuns, so time away does not count toward dropping the
            // priming.
            emptyRuns = 0
            return
        }
        UiDanmu.scans += 1

        val shown = mutableListOf<String>()
        var sawChat = false
        for (root in roots) {
            val r = screenBounds(root)
            val w = r.width(); val hgt = r.height()
            // Roots with no visible area are skipped.
            if (w <= 0 || hgt <= 0) continue
            // 1) 有评论列表容器 → 逐行取文字；只看最新几条
            val containers = chatContainers(root, w, hgt)
            if (containers.isNotEmpty()) {
                sawChat = true
                for (c in containers) {
                    for (raw in rowsOf(c, hgt)) {
                        val t = DanmuFilter.clean(raw)
                        // Every cleaned row's joinName result (empty when null) goes to the active
                        // Brain before the feed check, so rows rejected by isFeed still reach it;
                        // shown keeps feed lines in first-seen order without duplicates.
                        Brain.active?.onArrival(DanmuFilter.joinName(t).orEmpty())   // 读进脑子
                        if (DanmuFilter.isFeed(t) && t !in shown) shown.add(t)
                    }
                }
            }
            // 2) 兜底：评论区版式对不上时，按屏幕区域取文字节点补一圈
            if (shown.isEmpty()) {
                for (raw in zoneTexts(root, w, hgt)) {
                    val t = DanmuFilter.clean(raw)
                    Brain.active?.onArrival(DanmuFilter.joinName(t).orEmpty())
                    if (DanmuFilter.isFeed(t) && t !in shown) shown.add(t)
                }
            }
        }

        UiDanmu.rows = shown.size
        if (shown.isEmpty()) {
            emptyRuns += 1
            // 连续几轮空：要么用户刚隐藏评论区，要么版式大变。重置一下，下次拿到列表时重新圈
            if (emptyRuns >= 3 && primed) { primed = false; dedup.reset() }
            note(if (sawChat) "列表里还没读到评论" else "读不到评论（确认画面已在直播间）")
            return
        }
        emptyRuns = 0

        if (!primed) {
            // 第一圈：只记住当前画面，不发——避免把历史评论当成新弹幕
            shown.forEach { dedup.mark(it) }
            primed = true
            note("已接入，等待新弹幕")
            Logs.sys("界面弹幕已接入，本屏 ${shown.size} 条旧评论已忽略")
            return
        }

        var n = 0
        for (line in shown) {
            // Only lines that dedup reports as first are pushed with SRC_UI; lastText and lastAt
            // follow the latest push, and n counts this scan's pushes.
            if (dedup.first(line)) { DanmuBus.push(line, DanmuBus.SRC_UI); UiDanmu.lastText = line; UiDanmu.lastAt = System.currentTimeMillis(); n++ }
        }
        // pushed is a running total across scans: 3 earlier plus 2 now shows 5.
        if (n > 0) { UiDanmu.pushed += n; note("已读到 ${UiDanmu.pushed} 条") } else note("已接入，等新弹幕")
    }

    private fun note(s: String) {
        // The status field is overwritten on every call, even when the text is unchanged.
        UiDanmu.note = s
        if (s != lastNote) { lastNote = s; Logs.sys("界面弹幕：$s") }   // 只有状态变了才写日志，别刷屏
    }

    /** 抖音的所有根节点：优先 windows 里的窗口（分屏时可能有多个），
     * 一个都没有时再用 rootInActiveWindow 兜底。 */
    private fun douyinRoots(): List<AccessibilityNodeInfo> {
        val out = mutableListOf<AccessibilityNodeInfo>()
        try {
            // Reading windows relies on FLAG_RETRIEVE_INTERACTIVE_WINDOWS set in
            // onServiceConnected; every Douyin-owned root is kept, so split screen can yield more
            // than one.
            for (win in windows) {
                val root = win?.root ?: continue
                val pkg = root.packageName
                if (UiDanmu.isDouyin(pkg?.toString())) out.add(root)
            }
        } catch (_: Throwable) { /* getWindows 抛异常就只用兜底 */ }
        if (out.isEmpty()) {
            try {
                val root = rootInActiveWindow
                if (root != null) {
                    val pkg = root.packageName
                    if (UiDanmu.isDouyin(pkg?.toString())) out.add(root)
                }
            } catch (_: Throwable) {}
        }
        return out
    }

    /**
     * If reading the bounds throws, the Rect stays at zero size, which callers treat as not
     * visible.
     */
    private fun screenBounds(n: AccessibilityNodeInfo): Rect = Rect().also { try { n.getBoundsInScreen(it) } catch (_: Throwable) {} }

    /** 在树里找评论列表容器：RecyclerView/ListView、尺寸够大、贴着屏幕下半部。
     * 按面积从大到小最多取两个。 */
    private fun chatContainers(root: AccessibilityNodeInfo, w: Int, hgt: Int): List<AccessibilityNodeInfo> {
        val found = mutableListOf<AccessibilityNodeInfo>()
        // At most 1200 nodes and depth 26 are visited; the budget is shared by the whole
        // recursion.
        var budget = 1200
        fun walk(n: AccessibilityNodeInfo?, depth: Int) {
            if (n == null || budget <= 0 || depth > 26) return
            budget--
            val cls = n.className?.toString().orEmpty()
            if (cls.contains("RecyclerView") || cls.contains("ListView")) {
                val b = screenBounds(n)
                // Example on a 1080x2400 root: a list needs width ≥ 432, height ≥ 240 and bottom ≥
                // 960, plus at least one child.
                val big = b.width() >= (w * 0.40).toInt() && b.height() >= (hgt * 0.10).toInt() &&
                    b.bottom >= (hgt * 0.40).toInt()
                if (big && n.childCount > 0) found.add(n)
            }
            for (i in 0 until n.childCount) walk(n.getChild(i), depth + 1)
        }
        walk(root, 0)
        // Area is computed as a Long so width times height cannot overflow Int; the two largest
        // candidates are returned.
        if (found.size > 1) found.sortByDescending {
            val b = screenBounds(it); b.width().toLong() * b.height()
        }
        return found.take(2)
    }

    /** 取容器里最底下若干个子项的文字：过滤过高的行，只留文字行。 */
    private fun rowsOf(container: AccessibilityNodeInfo, hgt: Int): List<String> {
        val out = mutableListOf<String>()
        val n = container.childCount
        // Only the last 30 children are read: 45 children give indices 15 to 44, and 30 or fewer
        // are all read.
        val from = if (n > 30) n - 30 else 0
        for (i in from until n) {
            val row = container.getChild(i) ?: continue
            val rb = screenBounds(row)
            // 行高 > 22% 屏高多半不是评论 → 跳过
            if (rb.height() > hgt * 0.22) continue
            val t = rowText(row, 0)
            if (t.isNotEmpty()) out.add(t)
        }
        return out
    }

    /** 把一个子项下面的文字拼成一行：优先节点自己的 text/desc（叶子），否则拼前几个子文字（用户名：内容）。 */
    private fun rowText(n: AccessibilityNodeInfo, depth: Int): String {
        // Order: the node's own text, then its content description only if it is a leaf, then
        // recursion into children up to depth 4.
        val own = n.text?.toString()?.trim().orEmpty()
        if (own.isNotEmpty()) return own
        val desc = n.contentDescription?.toString()?.trim().orEmpty()
        if (desc.isNotEmpty() && n.childCount == 0) return desc
        if (depth >= 4 || n.childCount == 0) return ""
        val parts = mutableListOf<String>()
        for (i in 0 until n.childCount) {
            // At most three non-empty child texts are used; the first is taken as the name, so [A,
            // hi, there] becomes "A：hi there".
            if (parts.size >= 3) break
            val c = n.getChild(i) ?: continue
            val t = rowText(c, depth + 1)
            if (t.isNotEmpty()) parts.add(t)
        }
        if (parts.isEmpty()) return ""
        return if (parts.size == 1) parts[0] else "${parts[0]}：${parts.drop(1).joinToString(" ")}"
    }

    /** 兜底：整屏文字叶子节点，只取屏幕左侧、排除顶部和底栏的区域。只在评论区没扫到时用。 */
    private fun zoneTexts(root: AccessibilityNodeInfo, w: Int, hgt: Int): List<String> {
        val out = mutableListOf<String>()
        var budget = 1200
        fun walk(n: AccessibilityNodeInfo?, depth: Int) {
            if (n == null || budget <= 0 || depth > 26) return
            budget--
            if (n.childCount == 0) {
                val t = (n.text?.toString() ?: n.contentDescription?.toString())?.trim().orEmpty()
                if (t.isNotEmpty()) {
                    val b = screenBounds(n)
                    // Example on 1080x2400: left ≤ 777.6, top ≥ 624, bottom ≤ 2328 and height <
                    // 432.
                    val inZone = b.left <= w * 0.72 && b.top >= hgt * 0.26 && b.bottom <= hgt * 0.97
                    // 单个文字节点的高度须小于屏高 18%
                    if (inZone && b.height() < hgt * 0.18) out.add(t)
                }
            } else for (i in 0 until n.childCount) walk(n.getChild(i), depth + 1)
        }
        walk(root, 0)
        return out
    }
}
