/*
 * Applies a run-state change to FloatService. Running resets the start time, restores the pause
 * button and resets LiveSync, then shows the hint. Stopping shows and logs msg. Counts are
 * re-rendered in both cases.
 */
package com.daldania.bozhu.ui

import android.graphics.Color
import android.view.View
import com.daldania.bozhu.core.LiveSync
import com.daldania.bozhu.core.Logs

/**
 * 运行状态回调：状态变化时同步按钮、提示与计数。
 */
internal class ToggleRunCallback(private val service: FloatService) : (Boolean, String) -> Unit {
    override fun invoke(running: Boolean, msg: String) {
        service.running = running
        if (running) {
            // Overwritten on every switch to running, including a resume after pause, so elapsed
            // time restarts.
            service.startAt = System.currentTimeMillis()
            service.btnPause.text = "暂停"
            // 暂停→运行：还原主按钮样式
            service.btnPause.background = service.round(Color.parseColor("#2563eb"), 12)
            LiveSync.reset()
            service.showRuntimeHint()
        } else {
            // msg is only read on this stopped path; it is ignored when running.
            service.tvSpeak.text = msg
            service.tvSpeak.visibility = View.VISIBLE
            Logs.err(msg)
        }
        service.renderCounts()
    }
}
