/*
 * Completes a profile save: it runs the request off the calling thread and then updates state on
 * success or toasts the error on failure.
 */
package com.daldania.bozhu

import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyProfileSave(
    dialog: AlertDialog,
    activity: MainActivity,
    nm: String,
    ph: String,
    cc: String,
) {
    val result = withContext(Dispatchers.IO) {
        profileSaveRequest(activity, nm, ph, cc)
    }
    // Re-enabled in both outcomes, so the user can retry after a failure while the dialog stays
    // open.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
    if (!result.first) {
        Toast.makeText(activity, result.third, Toast.LENGTH_LONG).show()
        return
    }
    val resp = result.second
    // Falls back to the submitted values when the reply lacks these keys.
    activity.prefs.userName = resp.optString("name", nm)
    activity.profPhone = resp.optString("phone", ph)
    // Records when the profile was last set locally.
    activity.profAt = System.currentTimeMillis()
    Toast.makeText(
        activity,
        resp.optString("msg", "资料已更新"),
        Toast.LENGTH_SHORT,
    ).show()
    activity.renderMineLocal()
    dialog.dismiss()
}
