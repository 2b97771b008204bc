/*
 * Runs the password change on the IO dispatcher and then resumes in the caller's context. There it
 * enables the dialog's positive button and either shows the server's msg and dismisses, or shows
 * the error toast.
 */
package com.daldania.bozhu

import android.content.DialogInterface
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 改密码对话框：提交后恢复按钮，再决定 dismiss 还是显示错误。
 */
internal class PwdDialogTask(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val oldPassword: String,
    private val newPassword: String,
) {
    suspend fun run() {
        val (ok, json, err) = withContext(Dispatchers.IO) {
            PwdChangeTask(activity, oldPassword, newPassword).run()
        }
        // The button is enabled in both outcomes, so after an error the user can edit and submit
        // again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
        if (ok) {
            Toast.makeText(activity, json.optString("msg", "密码已修改"), Toast.LENGTH_LONG).show()
            dialog.dismiss()
        } else {
            Toast.makeText(activity, err, Toast.LENGTH_LONG).show()
        }
    }
}
