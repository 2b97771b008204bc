/*
 * Shows the review report for one session and lets the user apply or roll back its suggestions.
 * onCreate picks the session, builds the top bar, a scrolling content box and a bottom apply
 * button, then calls load. load clears report and renders the waiting line before fetching on IO;
 * the result or failure is handed back on the main thread. render rebuilds box from report each
 * time, refilling picks with one checkbox per suggestion in the same order. applyPicked sends the
 * indices of the checked ones.
 */
package com.daldania.bozhu.ui

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.daldania.bozhu.App
import com.daldania.bozhu.net.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本场复盘：生成 sessionId 的报告（report.build），勾选建议一键应用（report.apply）、可撤销（report.rollback），
 * 顶栏「换一场」列出历史场次（report.history）。场次号取 prefs.pendingReport（打开即清零），否则 lastSessionId。
 * 界面代码搭建，同 WebActivity。
 */
class ReportActivity : AppCompatActivity() {

    val prefs by lazy { (application as App).prefs }
    var sessionId = 0
    var report: JSONObject? = null
    lateinit var btnApply: Button
    private lateinit var box: LinearLayout
    /**
     * One checkbox per suggestion, in the same order as the suggestions array; cleared on every
     * redraw.
     */
    private val picks = ArrayList<CheckBox>()

    private val bgPage = 0xFFF5F6F8.toInt()
    private val green = 0xFF16A34A.toInt()
    private val cText = 0xFF17181C.toInt()
    private val muted = 0xFF8A9199.toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A pending id above 0 wins and is then cleared, so a later open falls back to
        // lastSessionId. For example, pending 42 opens session 42 and stores 0.
        sessionId = prefs.pendingReport.takeIf { it > 0 } ?: prefs.lastSessionId
        prefs.pendingReport = 0

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bgPage) }
        // 顶栏：返回 + 标题 + 换一场
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt()); setPadding(dp(10), dp(9), dp(10), dp(9))
        }
        bar.addView(TextView(this).apply {
            text = "‹"; textSize = 26f; setTextColor(green)
            setPadding(dp(6), 0, dp(10), dp(2)); setOnClickListener { finish() }
        })
        bar.addView(TextView(this).apply {
            text = "本场复盘"; textSize = 15.5f; setTextColor(cText); setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        bar.addView(TextView(this).apply {
            text = "换一场"; textSize = 13f; setTextColor(green); setPadding(dp(10), dp(4), dp(4), dp(4))
            setOnClickListener {
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        // A reply without a list opens the dialog with an empty array.
                        val arr = Api.reportHistory(prefs.baseUrl, prefs.token).optJSONArray("list") ?: JSONArray()
                        withContext(Dispatchers.Main) { showHistoryDialog(arr) }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) { showHistoryFailure(e) }
                    }
                }
            }
        })
        root.addView(bar)

        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(12)) }
        // Height 0 with weight 1 lets the scroll area take the leftover space, which keeps the
        // apply button at the bottom.
        root.addView(ScrollView(this).apply { addView(box) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        btnApply = Button(this).apply { text = "一键应用这些改动"; setOnClickListener { applyPicked() } }
        root.addView(btnApply)
        setContentView(root)
        load(false)
    }

    /** 后台生成 sessionId 的报告（force 时重新生成），结果交给 showLoadedReport / showLoadFailure。 */
    fun load(force: Boolean) {
        // Clearing report first makes render show the waiting line and hide the apply button until
        // the new result arrives.
        report = null
        render()
        // The request runs on IO, and UI work returns to Main through withContext. lifecycleScope
        // cancels the request if the screen closes.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val data = Api.buildReport(prefs.baseUrl, prefs.token, sessionId, force)
                withContext(Dispatchers.Main) { showLoadedReport(data) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showLoadFailure(e) }
            }
        }
    }

    /** 按 report 重画：场次概况、总评、可勾选的建议，以及应用状态（未应用可应用，已应用可撤销）。 */
    fun render() {
        box.removeAllViews(); picks.clear()
        val r = report
        if (r == null) {
            btnApply.visibility = View.GONE
            line("正在生成第 $sessionId 场的复盘…", muted); return
        }
        // Any non-zero applied value counts as applied; a missing key reads 0.
        val applied = r.optInt("applied") != 0
        line(r.optString("date") + " " + r.optString("clock") + "  ·  " + r.optInt("spoken") + " 句  ·  " + r.optInt("score") + " 分", muted)
        line(r.optString("summary"), cText)
        val sug = r.optJSONArray("suggestions") ?: JSONArray()
        for (i in 0 until sug.length()) {
            val o = sug.optJSONObject(i) ?: JSONObject()
            picks.add(CheckBox(this).apply {
                // An empty text shows a placeholder under the title.
                text = o.optString("title") + "\n" + o.optString("text").ifEmpty { "（需在后台补口径）" }
                // All suggestions start checked. Once the report is applied they are disabled so
                // the picks can no longer change.
                setTextColor(cText); isChecked = true; isEnabled = !applied
            }.also { box.addView(it) })
        }
        // One link serves two cases: rollback when applied, otherwise a forced regeneration
        // through load(true).
        line(if (applied) "已应用到提示词 · 撤销" else "重新生成", green).setOnClickListener {
            // Rollback runs on IO with the report id and the current report.
            if (applied) lifecycleScope.launch(Dispatchers.IO) { runRollback(r.optInt("report_id"), r) } else load(true)
        }
        btnApply.visibility = View.VISIBLE
        btnApply.isEnabled = !applied
        btnApply.text = if (applied) "已应用" else "一键应用这些改动"
    }

    /** 应用勾选的建议（下标同 suggestions）。 */
    private fun applyPicked() {
        // Nothing happens while the report is still loading.
        val r = report ?: return
        // These are indices into suggestions. For example, three items with the second unchecked
        // give [0, 2]; with none checked the list is empty.
        val picked = picks.indices.filter { picks[it].isChecked }
        // The button is disabled before the request, so a second tap cannot send another apply
        // while this one runs.
        btnApply.isEnabled = false; btnApply.text = "正在应用…"
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val data = Api.applyReport(prefs.baseUrl, prefs.token, r.optInt("report_id"), picked)
                withContext(Dispatchers.Main) { showApplyResult(r, data) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showApplyFailure(e) }
            }
        }
    }

    /** 报告生成失败：标题 + 原因 + 重试。 */
    fun showError(title: String, msg: String) {
        // Replaces all content and hides the apply button. Retry reloads without forcing
        // regeneration.
        box.removeAllViews(); picks.clear()
        btnApply.visibility = View.GONE
        line(title, cText).setTypeface(null, Typeface.BOLD)
        line(msg, muted)
        line("重试", green).setOnClickListener { load(false) }
    }

    fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    /**
     * Adds the line to box and returns it, so callers can attach a click listener or a typeface.
     */
    private fun line(s: String, color: Int): TextView =
        TextView(this).apply { text = s; textSize = 14f; setTextColor(color); setPadding(0, dp(6), 0, dp(6)) }.also { box.addView(it) }

    /**
     * Converts dp to pixels and truncates the fraction.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
