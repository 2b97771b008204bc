/*
 * Lists past sessions in a picker; choosing one sets sessionId and reloads with load(false), while
 * an empty list only shows a toast.
 */
package com.daldania.bozhu.ui

import android.app.AlertDialog
import org.json.JSONArray

internal fun ReportActivity.showHistoryDialog(arr: JSONArray) {
    if (arr.length() == 0) { toast("还没有历史场次"); return }
    val labels = ArrayList<CharSequence>()
    val ids = ArrayList<Int>()
    for (i in 0 until arr.length()) {
        // Non-object entries are skipped in both lists, so labels and ids stay aligned by the
        // index the picker returns.
        val o = arr.optJSONObject(i) ?: continue
        val date = o.optString("date"); val clock = o.optString("clock")
        val spoken = o.optInt("spoken"); val score = o.optInt("score")
        labels.add("$date $clock  ·  $spoken 句" + if (score > 0) "  ·  $score 分" else "")
        ids.add(o.optInt("session_id"))
    }
    AlertDialog.Builder(this).setTitle("换一场")
        .setItems(labels.toTypedArray()) { _, which ->
            sessionId = ids[which]; load(false)
        }
        .setNegativeButton("取消", null).show()
}
