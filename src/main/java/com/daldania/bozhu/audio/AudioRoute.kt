/*
 * Answers output-route questions by listing the AudioManager's output devices and matching their
 * type codes against fixed wired and Bluetooth sets; label and btRisk turn those checks into
 * user-facing text. Each call queries the system again, with nothing cached.
 */
package com.daldania.bozhu.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * Detects the current audio output route (wired / Bluetooth / speaker).
 */
object AudioRoute {

    /** 是否接入有线输出设备（内录头 / 有线耳机 / USB 等）。 */
    fun hasWiredLoop(ctx: Context): Boolean {
        // Any exception from the service lookup or the device query yields false instead of
        // propagating.
        return try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { isWired(it.type) }
        } catch (_: Exception) { false }
    }

    /** 是否接入蓝牙音频输出设备。 */
    fun hasBluetooth(ctx: Context): Boolean {
        return try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { isBt(it.type) }
        } catch (_: Exception) { false }
    }

    /** 等同于 hasWiredLoop。 */
    fun hasLineOut(ctx: Context): Boolean = hasWiredLoop(ctx)

    fun label(ctx: Context): String = when {
        // Order matters here: a wired output wins even when Bluetooth is also connected, so the
        // Bluetooth text appears only when there is no wired output.
        hasWiredLoop(ctx) ->
            "🎧 内录头/耳机已接入 · 自动打断：灵敏"
        hasBluetooth(ctx) ->
            "🔵 只有蓝牙耳机：内录头没接，AI 的话进不了直播间"
        else ->
            "🔈 外放中 · 自动打断：保守判据（接内录头更灵敏）"
    }

    /**
     * Returns an empty string when no Bluetooth output is present.
     */
    fun btRisk(ctx: Context): String = if (hasBluetooth(ctx))
        "检测到蓝牙音频设备：声音可能被蓝牙抢走，内录头里就没有回环信号了。先断开蓝牙再测"
    else ""

    private fun isBt(type: Int): Boolean = type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_HEARING_AID ||
        type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
    private fun isWired(type: Int): Boolean = type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
        type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_LINE_ANALOG ||
        type == AudioDeviceInfo.TYPE_LINE_DIGITAL || type == AudioDeviceInfo.TYPE_USB_DEVICE ||
        type == AudioDeviceInfo.TYPE_USB_HEADSET
}
