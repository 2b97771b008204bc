/*
 * Stores the fetched report, then redraws the screen from it with render().
 */
package com.daldania.bozhu.ui

import org.json.JSONObject

internal fun ReportActivity.showLoadedReport(data: JSONObject) {
    report = data
    render()
}
