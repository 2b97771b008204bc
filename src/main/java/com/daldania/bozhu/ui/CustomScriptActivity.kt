/*
 * Edits the custom script stored in prefs.custom*. The screen first shows the cached values, then
 * loads the server copy. Each save, clear, switch or preview call goes through job, which writes
 * every field of the reply back to prefs and redraws the switch and mode from them. The views are
 * built in code in onCreate, so the lateinit views exist before show or job run. The play mode is
 * the only value written to prefs straight from the UI, without a server call.
 */
package com.daldania.bozhu.ui

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.daldania.bozhu.App
import com.daldania.bozhu.R
import com.daldania.bozhu.core.Prefs
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 自定义话术（scene.custom）：读云端话术、保存输入的文本（附播放模式）、清除、开关、预览。
 * 每次服务端的回答都写回 prefs.custom*。界面纯代码搭建，网络在 IO 线程。
 */
class CustomScriptActivity : AppCompatActivity() {

    /**
     * Shared Prefs from App, resolved on first use, after the application is attached.
     */
    val prefs: Prefs by lazy { (application as App).prefs }
    /** 播放模式：split 逐句 / para 整段，跟 prefs.customMode。 */
    var mode = "split"

    private lateinit var swOn: Switch
    private lateinit var rbSplit: RadioButton
    private lateinit var rbPara: RadioButton
    private lateinit var etText: EditText
    private lateinit var tvState: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mode = prefs.customMode
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFF5F6F8.toInt()) }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt()); setPadding(dp(10), dp(9), dp(10), dp(9))
        }
        bar.addView(TextView(this).apply { text = "‹"; textSize = 26f; setTextColor(0xFF16A34A.toInt()); setPadding(dp(6), 0, dp(10), dp(2)); setOnClickListener { finish() } })
        bar.addView(TextView(this).apply { text = "自定义话术"; textSize = 15.5f; setTextColor(0xFF17181C.toInt()); setTypeface(typeface, Typeface.BOLD) })
        root.addView(bar)

        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(8), dp(12), dp(12)) }
        // This is a click listener, not a checked-change one, so show() setting isChecked from
        // prefs does not call turn() again. Only a user tap sends sceneSwitch.
        swOn = Switch(this).apply { text = "开播时用这份话术"; setOnClickListener { turn(isChecked) } }
        col.addView(swOn)
        rbSplit = RadioButton(this).apply { text = "逐句播"; id = android.view.View.generateViewId() }
        rbPara = RadioButton(this).apply { text = "整段播"; id = android.view.View.generateViewId() }
        col.addView(RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL; addView(rbSplit); addView(rbPara)
            // This also fires when show() checks a radio in code. show() sets mode from prefs
            // first, so that write stores the same value back. A user pick is kept only in prefs,
            // and the next job reply replaces it whenever the server sends a non-empty mode.
            setOnCheckedChangeListener { _, id -> mode = if (id == rbPara.id) "para" else "split"; prefs.customMode = mode }
        })
        etText = EditText(this, null, 0, R.style.Input).apply {
            hint = "粘贴或输入话术"; minLines = 8; gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        col.addView(etText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        tvState = TextView(this).apply { setTextColor(0xFF8A9199.toInt()); setPadding(0, dp(6), 0, dp(6)) }
        col.addView(tvState)
        val row = LinearLayout(this)
        // Width 0 with weight 1 gives the three buttons equal shares of the row.
        row.addView(Button(this).apply { text = "保存"; setOnClickListener { save() } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(Button(this).apply { text = "预览"; setOnClickListener { preview() } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // By the time done runs, the reply to a clear is already in prefs.customText, so the box
        // shows whatever text the server kept.
        row.addView(Button(this).apply { text = "清除"; setOnClickListener { job("正在清除…", { sceneClear() }) { etText.setText(prefs.customText); state("已清除") } } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        col.addView(row)
        root.addView(ScrollView(this).apply { addView(col) })
        setContentView(root)

        // Cached values are shown before the network call so the screen is filled while loading.
        // The load's done callback then replaces the text with the server copy.
        show(); etText.setText(prefs.customText)
        // The status is picked from the text the reply just stored. An empty text means the server
        // has no custom script yet.
        job("正在读取云端话术…", { sceneLoadFromServer() }) { etText.setText(prefs.customText); state(if (prefs.customText.isEmpty()) "云端还没有自定义话术" else "已读取云端话术") }
    }

    private fun save() {
        // Only the sent text is trimmed; the box keeps what the user typed.
        val text = etText.text.toString().trim()
        job("正在保存…", { sceneSave(text) }) { state("已保存") }
    }

    /**
     * The status reads prefs.customOn from the reply, so it reports what the server settled on
     * rather than the requested value.
     */
    private fun turn(on: Boolean) = job(if (on) "正在开启…" else "正在关闭…", { sceneSwitch(on) }) { state(if (prefs.customOn) "已开启" else "已关闭") }

    /**
     * job stores the reply before done runs, so the title's line count is the server's count for
     * this preview. An empty text shows the no-script message.
     */
    private fun preview() = job("正在读取…", { scenePreview() }) { d ->
        state("")
        MaterialAlertDialogBuilder(this)
            .setTitle("话术预览（" + (if (mode == "para") "整段播" else "逐句播") + "，${prefs.customLines} 句）")
            .setMessage(d.optString("text").ifEmpty { "云端还没有自定义话术" })
            .setPositiveButton("知道了", null)
            .show()
    }

    /** 在 IO 线程调一个接口；成功把回答写进 prefs.custom* 并刷新开关和模式（文本框由调用方定），失败写在状态行。 */
    private fun job(busy: String, call: suspend () -> JSONObject, done: (JSONObject) -> Unit) {
        // The busy text stays until done or the error branch replaces it.
        state(busy)
        // The call runs in lifecycleScope, so a request still running when the activity is
        // destroyed is cancelled and its callback never touches the views.
        lifecycleScope.launch {
            try {
                val d = withContext(Dispatchers.IO) { call() }
                prefs.customText = d.optString("text")
                // An empty mode in the reply keeps the current local mode. For example, with mode
                // para and a reply mode of "", para is stored.
                prefs.customMode = d.optString("mode").ifEmpty { mode }
                // Only 1 counts as on. A missing key reads 0 and turns the switch off.
                prefs.customOn = d.optInt("on") == 1
                prefs.customLines = d.optInt("lines")
                prefs.customAt = d.optLong("at")
                prefs.customSrc = d.optString("src")
                prefs.customWhy = d.optString("why")
                // show() runs before done, so done sees the refreshed mode and switch.
                show(); done(d)
            } catch (e: Exception) {
                // This puts the switch back to the stored state, undoing the tap that started a
                // failed sceneSwitch. Prefs are left untouched on failure.
                state("出错了：" + e.message); swOn.isChecked = prefs.customOn
            }
        }
    }

    private fun show() {
        mode = prefs.customMode
        // Setting isChecked in code does not fire the switch's click listener.
        swOn.isChecked = prefs.customOn
        (if (mode == "para") rbPara else rbSplit).isChecked = true
    }

    private fun state(s: String) { tvState.text = s }

    /**
     * Converts dp to pixels and truncates. For example, 10 dp at density 2.75 is 27.5, which
     * becomes 27.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
