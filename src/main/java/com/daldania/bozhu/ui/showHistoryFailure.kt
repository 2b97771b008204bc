/*
 * Toasts a history-fetch error, appending the exception message when present.
 */
package com.daldania.bozhu.ui

internal fun ReportActivity.showHistoryFailure(e: Exception) { toast("拉历史失败：" + (e.message ?: "")) }
