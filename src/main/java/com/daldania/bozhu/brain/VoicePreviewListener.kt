/*
 * Receives playback callbacks for a voice preview, ignoring start and completion and logging only
 * errors.
 */
package com.daldania.bozhu.brain

import com.daldania.bozhu.audio.TtsPlayer
import com.daldania.bozhu.core.Logs

/** 试听回执：只报错，其余静默。 */
internal class VoicePreviewListener : TtsPlayer.Listener {
    override fun onStart() {}
    override fun onDone(interrupted: Boolean) {}
    override fun onError(msg: String) { Logs.err("试听失败：$msg") }
}
