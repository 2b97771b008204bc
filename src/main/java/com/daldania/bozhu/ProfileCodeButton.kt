/*
 * Requests a "bind" SMS code for the phone on the IO dispatcher. Back on the calling context, it
 * restores the button label and toasts either a sent notice or the error text.
 */
package com.daldania.bozhu

import android.widget.TextView
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showProfileCodeSent(codeView: TextView, activity: MainActivity, ph: String) {
    val err = withContext(Dispatchers.IO) {
        profileSmsError(activity, ph)
    }
    codeView.text = "发验证码"
    Toast.makeText(
        activity,
        if (err.isEmpty()) "验证码已发出，注意查收" else err,
        Toast.LENGTH_LONG,
    ).show()
}
