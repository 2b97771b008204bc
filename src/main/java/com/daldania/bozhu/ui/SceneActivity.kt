/*
 * Walks the user through picking an industry type and sub-type, then a chat with the server that
 * fills in scene fields, then script generation and saving. Working state lives in curType,
 * curSub, fields, questions, notes, history and topic. readPrefs loads the first five from prefs
 * and store writes them back; history and topic stay in memory only. onCreate reads prefs, builds
 * the views in code and draws the cached meta and script, then loadMeta fetches fresh meta and the
 * server's current scene. Choosing a sub-type opens a chat, each reply updates phase, round and
 * fields, and a done phase triggers genScript.
 */
package com.daldania.bozhu.ui

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.daldania.bozhu.App
import com.daldania.bozhu.R
import com.daldania.bozhu.core.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 场景向导：选行业大类 / 细分（scene.meta，缓存在 prefs.sceneMetaJson），同步云端当前场景（scene.current），
 * 和 AI 人设对话补齐资料（scene.chat，阶段 / 轮次以服务端回的为准），生成本场话术（scene.script → prefs.sceneScript），
 * 保存场景（scene.save）。界面纯代码搭建；网络在 IO 线程，结果回主线程刷新，失败时状态行可点重试。
 */
class SceneActivity : AppCompatActivity() {

    val prefs: Prefs by lazy { (application as App).prefs }
    /**
     * Code of the selected type.
     */
    var curType = ""
    /**
     * Code of the selected sub-type. While it is empty, send, genScript and save stop with a
     * toast.
     */
    var curSub = ""
    /** 每个「大类/细分」对话的阶段和轮次，键见 key()。 */
    val phaseOf = HashMap<String, String>()
    /**
     * Filled from each chat reply. When a key has no entry yet, send uses collect and 1.
     */
    val roundOf = HashMap<String, Int>()

    /**
     * Scene fields, replaced whole whenever a chat reply includes fields.
     */
    private var fields = JSONObject()
    private val questions = ArrayList<String>()
    private val notes = ArrayList<String>()
    /**
     * Chat messages as role/content objects, appended after each successful reply and reset when
     * the sub-type changes.
     */
    private var history = JSONArray()
    /**
     * Topic from the last reply, sent back with the next message.
     */
    private var topic = ""

    private lateinit var boxTypes: LinearLayout
    private lateinit var boxSubs: LinearLayout
    private lateinit var boxChat: LinearLayout
    private lateinit var tvScript: TextView
    private lateinit var tvState: TextView
    private lateinit var etAnswer: EditText

    private val green = 0xFF16A34A.toInt()
    private val cText = 0xFF17181C.toInt()

    /** 场景备注，随对话和生成一起发给服务端。 */
    fun notesJson(): JSONArray = JSONArray(notes)

    /**
     * Key for phaseOf and roundOf. For example, type a and sub b give a/b; with no sub chosen, the
     * key ends in a slash.
     */
    private fun key() = "$curType/$curSub"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads the saved state before the views exist, so renderMeta and showScript can draw the
        // cached scene at once.
        readPrefs()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFF5F6F8.toInt()) }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt()); setPadding(dp(10), dp(9), dp(10), dp(9))
        }
        bar.addView(TextView(this).apply { text = "‹"; textSize = 26f; setTextColor(green); setPadding(dp(6), 0, dp(10), dp(2)); setOnClickListener { finish() } })
        bar.addView(TextView(this).apply { text = "场景向导"; textSize = 15.5f; setTextColor(cText); setTypeface(typeface, Typeface.BOLD) })
        root.addView(bar)

        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(4), dp(12), dp(12)) }
        boxTypes = LinearLayout(this); boxSubs = LinearLayout(this)
        boxChat = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        tvScript = TextView(this).apply { setTextColor(cText); setTextIsSelectable(true) }
        col.addView(label("行业大类")); col.addView(HorizontalScrollView(this).apply { addView(boxTypes) })
        col.addView(label("细分")); col.addView(HorizontalScrollView(this).apply { addView(boxSubs) })
        col.addView(label("人设对话")); col.addView(boxChat)
        col.addView(label("本场话术")); col.addView(tvScript)
        root.addView(ScrollView(this).apply { addView(col) }, LinearLayout.LayoutParams(MATCH, 0, 1f))

        tvState = TextView(this).apply { setTextColor(0xFF8A9199.toInt()); setPadding(dp(12), dp(4), dp(12), dp(4)) }
        root.addView(tvState)
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(8), 0, dp(8), 0) }
        etAnswer = EditText(this, null, 0, R.style.Input).apply { hint = "回答 AI 的提问"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }
        row.addView(etAnswer, LinearLayout.LayoutParams(0, WRAP, 1f))
        row.addView(Button(this).apply { text = "发送"; setOnClickListener { send() } })
        root.addView(row)
        val row2 = LinearLayout(this).apply { setPadding(dp(8), 0, dp(8), dp(6)) }
        row2.addView(Button(this).apply { text = "生成话术"; setOnClickListener { genScript() } }, LinearLayout.LayoutParams(0, WRAP, 1f))
        row2.addView(Button(this).apply { text = "保存场景"; setOnClickListener { save() } }, LinearLayout.LayoutParams(0, WRAP, 1f))
        root.addView(row2)
        setContentView(root)

        // Draws the cached meta and script so the screen is filled before the network reply.
        renderMeta(); showScript()
        loadMeta()
    }

    /** 拉行业元数据（缓存到 prefs.sceneMetaJson），再同步云端当前场景。 */
    fun loadMeta() {
        state("正在加载行业…")
        lifecycleScope.launch {
            try {
                // Meta is cached and drawn before the scene sync, so if the sync fails the type
                // list is still current.
                val meta = withContext(Dispatchers.IO) { loadMetaRequest() }
                prefs.sceneMetaJson = meta.toString()
                renderMeta()
                val cur = withContext(Dispatchers.IO) { syncFromServerRequest() }
                // 云端还没有场景时 type 为空，保留本机的。
                if (cur.optString("type").isNotEmpty()) {
                    store(cur.optString("type"), cur.optString("sub"), cur.optJSONObject("fields"), cur.optJSONArray("questions"), cur.optJSONArray("notes"))
                    // Stores the script the same way genScript does: the data child if present,
                    // else the whole object.
                    cur.optJSONObject("script")?.let { prefs.sceneScript = (it.optJSONObject("data") ?: it).toString() }
                    // Reloads what store just wrote, so the in-memory state matches the server
                    // scene. Chat history is not touched.
                    readPrefs(); renderMeta(); showScript()
                }
                state(if (curSub.isEmpty()) "先选行业大类和细分" else "")
            } catch (e: Exception) {
                // A failure in either request retries the whole of loadMeta.
                fail(e, LoadMetaAction(this@SceneActivity))
            }
        }
    }

    private fun readPrefs() {
        curType = prefs.sceneType; curSub = prefs.sceneSub
        // Broken or empty stored JSON falls back to an empty object, and the lists fall back to
        // empty through strings.
        fields = try { JSONObject(prefs.sceneFields) } catch (_: Exception) { JSONObject() }
        questions.clear(); questions.addAll(strings(prefs.sceneQuestions))
        notes.clear(); notes.addAll(strings(prefs.sceneNotes))
    }

    private fun store(t: String, s: String, f: JSONObject?, qs: JSONArray?, ns: JSONArray?) {
        prefs.sceneType = t; prefs.sceneSub = s
        // Null parts are stored as empty JSON, so readPrefs can always parse them.
        prefs.sceneFields = (f ?: JSONObject()).toString()
        prefs.sceneQuestions = (qs ?: JSONArray()).toString()
        prefs.sceneNotes = (ns ?: JSONArray()).toString()
    }

    private fun strings(s: String): List<String> =
        try { JSONArray(s).let { a -> (0 until a.length()).map { a.optString(it) } } } catch (_: Exception) { emptyList() }

    /** 大类一行；选中大类的细分一行；当前选中的格子高亮。 */
    private fun renderMeta() {
        // A missing or unparseable meta cache gives no types, so both rows stay empty.
        val types = try { JSONObject(prefs.sceneMetaJson).optJSONArray("types") } catch (_: Exception) { null } ?: JSONArray()
        boxTypes.removeAllViews(); boxSubs.removeAllViews()
        for (i in 0 until types.length()) {
            val t = types.optJSONObject(i) ?: continue
            val tk = t.optString("code")
            // Tapping another type clears curSub and redraws; tapping the selected type does
            // nothing.
            boxTypes.addView(cell(t, tk == curType) { if (tk != curType) { curType = tk; curSub = ""; renderMeta() } })
            // Sub-types are drawn only for the selected type.
            if (tk != curType) continue
            val subs = t.optJSONArray("subs") ?: JSONArray()
            for (j in 0 until subs.length()) {
                val s = subs.optJSONObject(j) ?: continue
                boxSubs.addView(cell(s, s.optString("code") == curSub) { pickSub(s.optString("code")) })
            }
        }
    }

    /** 换细分就重开一段对话；同一细分没对话过也开场。 */
    private fun pickSub(sub: String) {
        // A new sub-type resets fields, questions, notes, history, topic and the chat view before
        // anything is sent.
        if (sub != curSub) {
            curSub = sub; fields = JSONObject(); questions.clear(); notes.clear()
            history = JSONArray(); topic = ""; boxChat.removeAllViews(); renderMeta()
        }
        // An empty history means no reply has arrived for this sub-type yet, so tapping it again
        // after a failed opening starts the opening call again.
        if (history.length() == 0) {
            // Values are copied into locals before the coroutine runs, so the request uses the
            // state at tap time.
            val t = curType; val qs = JSONArray(questions); val f = fields; val ns = notesJson(); val key = key()
            chat(null) { openingChatRequest(prefs.baseUrl, prefs.token, t, sub, qs, f, ns, this, key) }
        }
    }

    private fun send() {
        val text = etAnswer.text.toString().trim()
        if (text.isEmpty()) { toast("先写一句回答再发送"); return }
        if (curSub.isEmpty()) { toast("先选行业大类和细分"); return }
        etAnswer.setText("")
        bubble(text, true)
        // History is copied through its string form, so the request holds a snapshot while chat
        // appends the reply to the live array.
        val t = curType; val s = curSub; val hist = JSONArray(history.toString()); val qs = JSONArray(questions)
        val f = fields; val ns = notesJson(); val tp = topic; val k = key()
        // Phase and round default to collect and 1 for a key that has no reply yet.
        chat(text) { sendChatRequest(prefs.baseUrl, prefs.token, t, s, text, hist, qs, f, ns, tp, phaseOf[k] ?: "collect", roundOf[k] ?: 1) }
    }

    /** 一轮对话：记下 AI 的话、阶段和轮次、服务端补齐的资料；阶段到 done 就生成话术。 */
    private fun chat(text: String?, call: () -> JSONObject) {
        state("AI 正在思考…")
        // The key is taken when the call starts, so phase and round are stored under the sub-type
        // the request was for.
        val k = key()
        lifecycleScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { call() }
                // The user message joins history only once the reply arrives. A failed call leaves
                // history unchanged, and retry sends the same text again.
                if (text != null) history.put(JSONObject().put("role", "user").put("content", text))
                val reply = r.optString("reply")
                history.put(JSONObject().put("role", "assistant").put("content", reply))
                bubble(reply, false)
                // A missing phase reads collect and a missing round reads 1.
                phaseOf[k] = r.optString("phase", "collect"); roundOf[k] = r.optInt("round", 1)
                topic = r.optString("topic")
                // Fields, questions and notes are replaced only when the reply carries them;
                // otherwise the current values stay.
                r.optJSONObject("fields")?.let { fields = it }
                r.optJSONArray("questions")?.let { questions.clear(); questions.addAll(strings(it.toString())) }
                r.optJSONArray("notes")?.let { notes.clear(); notes.addAll(strings(it.toString())) }
                state("")
                // A done phase moves straight on to script generation.
                if (phaseOf[k] == "done") genScript()
            } catch (e: Exception) {
                fail(e) { chat(text, call) }
            }
        }
    }

    private fun genScript() {
        if (curSub.isEmpty()) { toast("先选行业大类和细分"); return }
        state("正在生成话术…")
        // Questions are copied, so a later chat reply cannot change the list while this request
        // runs.
        val f = fields; val qs = ArrayList(questions)
        lifecycleScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { sceneScriptRequest(f, qs) }
                // Stores the data child when present, else the whole reply. showScript reads the
                // same shape.
                prefs.sceneScript = (r.optJSONObject("data") ?: r).toString()
                showScript(); state("话术已生成，确认后点「保存场景」")
            } catch (e: Exception) {
                fail(e) { genScript() }
            }
        }
    }

    private fun save() {
        if (curSub.isEmpty()) { toast("先选行业大类和细分"); return }
        val t = curType; val s = curSub; val f = fields; val qs = JSONArray(questions); val ns = notesJson()
        lifecycleScope.launch {
            try {
                // Prefs are written only after the push succeeds, so a failed save leaves the
                // stored scene as it was.
                withContext(Dispatchers.IO) { pushConfigRequest(t, s, f, qs) }
                store(t, s, f, qs, ns)
                state("场景已保存"); toast("场景已保存")
            } catch (e: Exception) {
                fail(e) { save() }
            }
        }
    }

    /** 话术稿（同 LiveConfig：有 data 子对象取它，否则平铺）按段列出：字符串原样，数组逐条。 */
    private fun showScript() {
        val j = try { JSONObject(prefs.sceneScript) } catch (_: Exception) { null }
        // Each key becomes a heading. A string value follows after a space, and an array lists
        // each item on its own line. For example, {"a":"x","b":["p","q"]} gives 【a】 x, then 【b】
        // with · p and · q below. Unparseable text shows 还没有生成.
        tvScript.text = j?.keys()?.asSequence()?.joinToString("\n") { k ->
            val v = j.opt(k)
            "【$k】" + if (v is JSONArray) (0 until v.length()).joinToString("") { "\n· " + v.opt(it) } else " $v"
        } ?: "还没有生成"
    }

    private fun cell(o: JSONObject, sel: Boolean, onClick: () -> Unit): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // The selected cell gets the highlighted tile background. The icon and desc rows appear
        // only when non-empty.
        setBackgroundResource(if (sel) R.drawable.bg_plat_tile_sel else R.drawable.bg_plat_tile)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        if (o.optString("icon").isNotEmpty()) addView(styled(o.optString("icon"), R.style.SceneIcon))
        addView(styled(o.optString("name"), R.style.SceneName))
        if (o.optString("desc").isNotEmpty()) addView(styled(o.optString("desc"), R.style.SceneDesc))
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) }
    }

    private fun styled(s: String, style: Int) = TextView(this).apply { setTextAppearance(style); text = s }

    private fun label(s: String) = TextView(this, null, 0, R.style.Label).apply { text = s; setPadding(0, dp(10), 0, dp(4)) }

    /**
     * User messages align to the end and AI replies to the start.
     */
    private fun bubble(s: String, me: Boolean) = boxChat.addView(TextView(this).apply {
        text = s; setTextColor(cText); setPadding(dp(10), dp(8), dp(10), dp(8))
        setBackgroundResource(if (me) R.drawable.bg_bubble_me else R.drawable.bg_bubble_ai)
    }, LinearLayout.LayoutParams(WRAP, WRAP).apply { gravity = if (me) Gravity.END else Gravity.START; topMargin = dp(6) })

    /**
     * Clears any retry click, so only the latest failure's retry stays attached.
     */
    private fun state(s: String) { tvState.text = s; tvState.setOnClickListener(null) }

    /** 出错写在状态行，点它重试。 */
    private fun fail(e: Exception, retry: () -> Unit) {
        tvState.text = "出错了：${e.message}（点这里重试）"
        // Tapping the state line reruns the step passed as retry until state() removes the
        // listener.
        tvState.setOnClickListener { retry() }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    private fun dp(v: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
