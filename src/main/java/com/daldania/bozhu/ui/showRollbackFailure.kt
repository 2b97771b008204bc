/*
 * Toasts a rollback error, appending the exception message when present.
 */
package com.daldania.bozhu.ui

internal fun ReportActivity.showRollbackFailure(e: Exception) {
    toast("撤销失败：" + (e.message ?: ""))
}
