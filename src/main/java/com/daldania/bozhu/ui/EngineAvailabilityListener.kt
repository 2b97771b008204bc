/*
 * Voice-engine availability callback that logs an error only when false arrives; true is ignored.
 */
package com.daldania.bozhu.ui

import com.daldania.bozhu.core.Logs

/**
 * 语音引擎可用性回调：引擎不可用时提示用户去装语音包。
 */
internal object EngineAvailabilityListener : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) Logs.err("语音引擎不可用，装个中文语音包再试")
    }
}
