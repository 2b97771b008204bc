/*
 * Reports an apply error and re-enables the apply button for a retry.
 */
package com.daldania.bozhu.ui

internal fun ReportActivity.showApplyFailure(e: Exception) {
    toast("应用失败：" + (e.message ?: ""))
    btnApply.isEnabled = true
    btnApply.text = "一键应用这些改动"
}
