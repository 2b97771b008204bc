/*
 * Marks response as not applied, toasts how many changes were undone (0 when undo is absent), then
 * redraws.
 */
package com.daldania.bozhu.ui

import org.json.JSONObject

internal fun ReportActivity.showRollbackResult(response: JSONObject, data: JSONObject) {
    response.put("applied", 0)
    val undo = data.optJSONArray("undo")
    val n = undo?.length() ?: 0
    toast("已撤销 $n 处改动")
    render()
}
