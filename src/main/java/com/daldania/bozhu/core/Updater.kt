/*
 * Checks a server for a newer app build and hands the result to the update screen. fetchLatest
 * requests version.json on the IO dispatcher and parses it into an UpdateInfo with its history,
 * and fetchChangelog reads the sibling changelog.json. hasUpdate compares the server versionCode
 * with the local BuildConfig code. checkNow runs the fetch in the activity's lifecycleScope, then
 * on the main thread either opens UpdateActivity through intentFor or calls one of the callbacks.
 * The history list is passed between screens as a JSON string, written by historyToJson and read
 * back by historyFromJson.
 */
package com.daldania.bozhu.core

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.daldania.bozhu.BuildConfig
import com.daldania.bozhu.UpdateActivity

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * OTA 更新：读 version.json，
 * 解析 versionCode / 新版本号 / 下载路径 / 版本更新历史 / 是否强制更新。
 */
object Updater {

    /**
     * One shared client with a 6 s connect and 20 s read timeout and no HTTP cache, so each check
     * goes to the network.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .cache(null)
        .build()

    private fun versionPath(): String {
        val path = "/apk/oem/cqjb/version.json"
        if (path.isBlank()) return "/apk/version.json"          // 老地址兜底
        return path
    }

    /** 加时间戳破缓存 */
    private fun bust(url: String): String {
        // "…/version.json" becomes "…/version.json?<millis>", and a URL that already has a query
        // gets "&<millis>", so every request URL is unique.
        val sep = if (url.contains("?")) "&" else "?"
        return url + sep + System.currentTimeMillis()
    }

    /** 拉最新版本信息；失败返回 null */
    suspend fun fetchLatest(base: String): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(bust("${base.trimEnd('/')}${versionPath()}"))
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .get().build()
            // execute() blocks, which is why the whole call runs on Dispatchers.IO.
            val resp = client.newCall(req).execute()
            if (!resp.isSuccessful) { resp.close(); return@withContext null }
            val body = resp.body?.string().orEmpty()
            if (body.isBlank()) return@withContext null
            // Malformed JSON throws and is caught below, so the call returns null. Missing fields
            // fall back to "" or 0.
            val o = JSONObject(body)
            val hist = ArrayList<ChangelogEntry>()
            o.optJSONArray("history")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped and do not stop the loop.
                    val e = arr.optJSONObject(i) ?: continue
                    hist.add(ChangelogEntry(
                        version = e.optString("version", ""),
                        date = e.optString("date", ""),
                        note = e.optString("note", "")
                    ))
                }
            }
            // force is true only when the "force" value reads as exactly 1.
            UpdateInfo(
                version = o.optString("version", ""),
                versionCode = o.optInt("versionCode", 0),
                apkPath = o.optString("apk", ""),
                note = o.optString("note", ""),
                size = o.optString("size", ""),
                force = o.optInt("force", 0) == 1,
                history = hist
            )
        } catch (_: Exception) { null }
    }

    /** 只读 changelog.json。失败/空返回 null。 */
    suspend fun fetchChangelog(base: String): List<ChangelogEntry>? = withContext(Dispatchers.IO) {
        try {
            // "/apk/oem/cqjb/version.json" becomes "/apk/oem/cqjb/changelog.json".
            val cl = versionPath().replace("version.json", "changelog.json")
            val req = Request.Builder().url(bust("${base.trimEnd('/')}$cl"))
                .header("Cache-Control", "no-cache").get().build()
            val resp = client.newCall(req).execute()
            if (!resp.isSuccessful) { resp.close(); return@withContext null }
            val body = resp.body?.string().orEmpty()
            if (body.isBlank()) return@withContext null
            // The file must be an object with a "list" array. A bare top-level array throws and
            // gives null.
            val arr = JSONObject(body).optJSONArray("list") ?: return@withContext null
            val out = ArrayList<ChangelogEntry>(arr.length())
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val v = e.optString("version", "")
                // Unlike the history in fetchLatest, entries without a version are dropped here.
                if (v.isEmpty()) continue
                out.add(ChangelogEntry(v, e.optString("date", ""), e.optString("note", "")))
            }
            // An empty result becomes null, so callers handle "nothing to show" as one case.
            if (out.isEmpty()) null else out
        } catch (e: Exception) { null }
    }

    fun hasUpdate(info: UpdateInfo?): Boolean {
        if (info == null) return false
        // Strictly greater: an equal versionCode is not an update.
        return info.versionCode > BuildConfig.VERSION_CODE   // 本地 versionCode
    }

    /** 把相对 apk 路径解析为完整下载 url */
    fun apkUrl(base: String, info: UpdateInfo): String {
        val p = info.apkPath.trim()
        // Any value starting with "http", https included, is used unchanged as the download URL.
        if (p.startsWith("http")) return p
        // "app.apk" resolves to base + "/apk/app.apk", while "dl/app.apk" or "/dl/app.apk"
        // resolves to base + "/dl/app.apk".
        val rel = if (p.contains("/")) p.trimStart('/') else "apk/$p"
        return "${base.trimEnd('/')}/$rel"
    }

    /**
     * Keys under which intentFor stores each UpdateInfo field.
     */
    const val EXTRA_BASE = "base"
    const val EXTRA_VERSION = "version"
    const val EXTRA_CODE = "code"
    const val EXTRA_APK = "apk"
    const val EXTRA_NOTE = "note"
    const val EXTRA_SIZE = "size"
    const val EXTRA_FORCE = "force"
    const val EXTRA_HISTORY = "history"

    /** 构造跳到 [UpdateActivity] 的 Intent。 */
    fun intentFor(ctx: Context, base: String, info: UpdateInfo): Intent {
        return Intent(ctx, UpdateActivity::class.java).apply {
            putExtra(EXTRA_BASE, base)
            putExtra(EXTRA_VERSION, info.version)
            putExtra(EXTRA_CODE, info.versionCode)
            putExtra(EXTRA_APK, info.apkPath)
            putExtra(EXTRA_NOTE, info.note)
            putExtra(EXTRA_SIZE, info.size)
            putExtra(EXTRA_FORCE, info.force)
            // The history list is flattened to a JSON string, and historyFromJson turns it back
            // into entries.
            putExtra(EXTRA_HISTORY, historyToJson(info.history))
            // NEW_TASK lets startActivity work when ctx is not an Activity, such as an application
            // context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    fun launchUpdate(ctx: Context, base: String, info: UpdateInfo) {
        ctx.startActivity(intentFor(ctx, base, info))
    }

    fun historyToJson(list: List<ChangelogEntry>): String {
        val arr = JSONArray()
        list.forEach { e ->
            arr.put(JSONObject().apply {
                put("version", e.version)
                put("date", e.date)
                put("note", e.note)
            })
        }
        return arr.toString()
    }

    fun historyFromJson(s: String?): List<ChangelogEntry> {
        // Null or empty input gives an empty list rather than a parse error.
        if (s.isNullOrEmpty()) return emptyList()
        val out = ArrayList<ChangelogEntry>()
        try {
            val arr = JSONArray(s)
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                out.add(ChangelogEntry(
                    e.optString("version", ""),
                    e.optString("date", ""),
                    e.optString("note", "")))
            }
        } catch (_: Exception) {
            // 解析出错时返回已解析的部分
        }
        return out
    }

    /**
     * 手动「检查更新」入口，**不锁主线程**。
     * @param onLatest 已是最新版（或抓失败兜底，保持老行为）
     * @param onAhead  本地版本比服务器还新(测试/非标版本)，可空
     * @param onFail   网络拉取彻底失败/无响应时调用降级展示(可空,默认走onLatest)
     */
    fun checkNow(
        activity: AppCompatActivity,
        base: String,
        onLatest: () -> Unit,
        onAhead: ((UpdateInfo) -> Unit)? = null,
        onFail: (() -> Unit)? = null
    ) {
        // lifecycleScope is cancelled when the activity is destroyed, so none of the callbacks run
        // after that.
        activity.lifecycleScope.launch {
            val info = fetchLatest(base)   // IO 线程，OkHttp execute()
            withContext(Dispatchers.Main) {
                when {
                    // A failed fetch calls onFail if it was given, and otherwise onLatest.
                    info == null -> (onFail ?: onLatest)()
                    hasUpdate(info) -> launchUpdate(activity, base, info)
                    // onAhead runs only when the server code is positive and below the local one.
                    // A missing versionCode (0) falls through to onLatest.
                    onAhead != null && info.versionCode > 0 && info.versionCode < BuildConfig.VERSION_CODE -> onAhead(info)
                    else -> onLatest()
                }
            }
        }
    }
}
