package com.daldania.bozhu.ui

import android.app.AlertDialog
import org.json.JSONObject

/**
 * Show what the apply wrote to the bot's prompt and what it skipped.
 * The report counts as applied unless the server reports zero writes;
 * if nothing was added, tell the user to fill the blanks in the admin and re-apply.
 */
internal fun ReportActivity.showApplyResult(response: JSONObject, data: JSONObject) {
    // Missing or zero zero_write counts as applied; only a nonzero value clears the flag.
    response.put("applied", if (data.optInt("zero_write", 0) != 0) 0 else 1)
    val added = data.optJSONArray("added")
    val skipped = data.optJSONArray("skipped")
    val sb = StringBuilder()
    // A missing "added" array is treated as zero entries, which selects the not-written message
    // and title.
    val n = added?.length() ?: 0
    if (n > 0) {
        for (i in 0 until n) sb.append("· ").append(added!!.optString(i)).append("\n")
    } else {
        sb.append("没有写入任何改动。\n")
            .append("需人工填口径的项目（如商品事实、答疑话术内容为空）已跳过，")
            .append("请先在后台补好口径再回来应用；系统不会替你编价格/时效。")
    }
    if (skipped != null && skipped.length() > 0) {
        sb.append("\n跳过：\n")
        for (i in 0 until skipped.length()) sb.append("· ").append(skipped.optString(i)).append("\n")
    }

    val chars = data.optInt("prompt_chars", 0)
    if (chars > 0) sb.append("\n提示词现在共 ").append(chars).append(" 字")

    AlertDialog.Builder(this)
        .setTitle(if (n > 0) "已应用" else "未写入改动")
        .setMessage(sb.toString().trim())
        .setPositiveButton("知道了", null)
        .show()
    // Redraw after the flag in response is updated.
    render()
}
