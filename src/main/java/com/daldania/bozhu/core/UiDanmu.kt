/*
 * Holds process-wide status fields for an accessibility service that reads live-room comments from
 * Douyin-family apps, along with helpers around that service. The @Volatile fields are shared
 * state. resetRun clears them between runs, and statusText picks which one to show. The other
 * functions check whether the service is enabled, open the system accessibility settings, and
 * detect or launch the apps listed in PKGS.
 */
package com.daldania.bozhu.core

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import android.widget.Toast

/**
 * 「界面弹幕（免 root）」：用一个无障碍服务读取抖音界面上的直播间弹幕。
 */
object UiDanmu {

    // ── 本次进程里给 UI 看的状态/计数 ──
    @Volatile var connected: Boolean = false
    @Volatile var scans: Int = 0           // 扫描次数
    @Volatile var rows: Int = 0            // 识别到的弹幕行数
    @Volatile var pushed: Int = 0          // 已推送条数
    @Volatile var lastText: String = ""    // 最后一条弹幕
    @Volatile var lastAt: Long = 0L
    @Volatile var note: String = ""        // 服务给 UI 的提示

    /**
     * Leaves connected untouched, so the connection state survives a reset.
     */
    fun resetRun() { scans = 0; rows = 0; pushed = 0; lastText = ""; lastAt = 0L; note = "" }

    /**
     * Checks in order: empty text if the service is disabled or the preference is off, then a
     * warning if not connected, then the pushed count plus the first 18 characters of lastText,
     * then the row count, then note. With pushed 3, the result is "3" followed by those
     * characters.
     */
    fun statusText(ctx: Context, prefOn: Boolean): String {
        if (!isEnabled(ctx)) return ""
        if (!prefOn) return ""
        if (!connected) return "服务未连上（去系统设置里关一下再打开）"
        if (pushed > 0) return "$pushed" + (if (lastText.isNotEmpty()) lastText.take(18) else "")
        if (rows > 0) return "$rows"
        return note
    }

    // 抖音系包名
    const val PKG_AWEME = "com.ss.android.ugc.aweme"            // 抖音
    const val PKG_AWEME_LITE = "com.ss.android.ugc.aweme.lite"  // 抖音极速版
    const val PKG_HUOSHAN = "com.ss.android.ugc.live"           // 抖音火山版
    /**
     * A linked set keeps insertion order, so douyinInstalled and openDouyin try the main app
     * first, then the lite app, then Huoshan.
     */
    val PKGS: Set<String> = linkedSetOf(PKG_AWEME, PKG_AWEME_LITE, PKG_HUOSHAN)

    fun isDouyin(pkg: String?): Boolean = pkg != null && PKGS.contains(pkg)

    // ── 系统里无障碍服务开没开 ──
    fun isEnabled(ctx: Context): Boolean {
        // The returns inside runCatching exit isEnabled directly, and onFailure runs only if the
        // lookup throws. Its fallback only looks for "packageName/" in the setting string, so any
        // enabled service of this app counts.
        ctx.runCatching {
            val am = ctx.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager ?: return false
            return am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).any {
                val si = it.resolveInfo?.serviceInfo ?: return@any false
                // Both this app's package and the exact service class name must match.
                si.packageName == ctx.packageName && si.name == "com.daldania.bozhu.ui.UiDanmuService"
            }
        }.onFailure {
            // 查不到服务列表时退回读系统设置里的已启用服务串
            try { val s = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""; return s.contains(ctx.packageName + "/") }
            catch (_: Throwable) { return false }
        }
        return false
    }

    // ── 去系统无障碍页 ──
    fun openSettings(ctx: Context): Boolean {
        // Intents are tried in order, and the first whose startActivity does not throw returns
        // true. The ':settings:' extras ask the Settings app to point at this service's entry, and
        // the plain intent is the fallback.
        val candidates = mutableListOf<Intent>()
        // 先尝试直接定位到本服务的条目
        val direct = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        direct.putExtra(":settings:fragment_args_key", "com.daldania.bozhu/.ui.UiDanmuService")
        val bundle = Bundle(); bundle.putString(":settings:fragment_args_key", "com.daldania.bozhu/.ui.UiDanmuService")
        direct.putExtra(":settings:show_fragment_args", bundle)
        candidates.add(direct)
        candidates.add(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        for (it in candidates) {
            runCatching { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(it); return true }
        }
        // Wrapped so that a failing toast still lets the method return false.
        runCatching { Toast.makeText(ctx, "请手动打开：设置 → 无障碍 → AI 助播 · 抖音界面读弹幕", Toast.LENGTH_LONG).show() }
        return false
    }

    // ── 是否装了任一抖音系应用 ──
    fun douyinInstalled(ctx: Context): Boolean {
        val pm = ctx.packageManager
        for (p in PKGS) {
            // getPackageInfo throws for a missing package, so runCatching turns that into a move
            // to the next package.
            runCatching { pm.getPackageInfo(p, 0); return true }
        }
        return false
    }

    // ── 拉起已安装的抖音系应用 ──
    fun openDouyin(ctx: Context): Boolean {
        val pm = ctx.packageManager
        for (p in PKGS) {
            // Packages without a launch intent are skipped.
            val li = pm.getLaunchIntentForPackage(p) ?: continue
            runCatching { li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(li); return true }
        }
        runCatching {
            Toast.makeText(ctx, "", Toast.LENGTH_LONG).show()
        }
        return false
    }
}
