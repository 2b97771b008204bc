/*
 * Rolls back report rid through Api.rollbackReport, then on the main thread hands the result to
 * showRollbackResult or any exception to showRollbackFailure.
 */
package com.daldania.bozhu.ui

import com.daldania.bozhu.net.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ReportActivity.runRollback(rid: Int, response: JSONObject) {
    try {
        val data = Api.rollbackReport(prefs.baseUrl, prefs.token, rid)
        withContext(Dispatchers.Main) { showRollbackResult(response, data) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showRollbackFailure(e) }
    }
}
