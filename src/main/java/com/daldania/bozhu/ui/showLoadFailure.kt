/*
 * Shows a report-load error, using fixed text when the exception has no message.
 */
package com.daldania.bozhu.ui

internal fun ReportActivity.showLoadFailure(e: Exception) {
    showError("没能生成复盘", e.message ?: "网络异常")
}
