/*
 * Ends a system speech preview on the UI thread when it finishes or fails, but only while the
 * sequence captured at construction still equals the activity's current preview sequence.
 */
package com.daldania.bozhu

import android.speech.tts.UtteranceProgressListener

/** 系统 TTS 的试听播完回调：严格只跟本次试听比，旧回调不许停掉一个新的。 */
internal class PreviewUtteranceListener(private val activity: MainActivity, private val seq: Int) : UtteranceProgressListener() {
    /**
     * Start events need no action.
     */
    override fun onStart(id: String?) = Unit
    @Deprecated("Deprecated in Java") override fun onError(id: String?) {
        // 系统试听出错也别悬着按钮
        activity.runOnUiThread { if (seq == activity.previewSeq) activity.stopPreview() }
    }
    override fun onDone(id: String?) {
        // 系统试听播完，别让按钮永远悬着
        activity.runOnUiThread { if (seq == activity.previewSeq) activity.stopPreview() }
    }
}
