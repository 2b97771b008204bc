/*
 * Builds a recording from LoopbackCheck's own chirp, placed at a known delay inside silence, then
 * checks the latency, gain, echo tail, score and verdict that analyze derives from it.
 */
package com.daldania.bozhu.audio

import org.junit.Assert.assertEquals
import org.junit.Test

class LoopbackCheckTest {
    private val sr = 48000
    /**
     * Built once at 48 kHz and shared by rec() and every analyze call.
     */
    private val ref = LoopbackCheck.makeChirp(sr)

    /** 录音：静音里在 delayMs 处放一段半幅的 chirp（约 -6dB），共 300ms。 */
    private fun rec(delayMs: Int) = ShortArray(sr * 300 / 1000).also { r ->
        ref.forEachIndexed { i, s -> r[delayMs * sr / 1000 + i] = (s / 2).toShort() }
    }

    @Test fun findsDelayGainAndScore() {
        // 20 ms at 48 kHz puts the chirp at sample 960; half amplitude is 20·log10(0.5) ≈ −6.02
        // dB, reported as −6.
        val r = LoopbackCheck.analyze(ref, rec(20), sr, -60f)
        assertEquals(20, r.latencyMs)
        assertEquals(-6, r.gainDb)
        assertEquals(0, r.echoTailMs)
        assertEquals(90, r.score)
        // With prePadMs = 10 the reported latency is 20 − 10 = 10 ms, and the score rises from 90
        // to 95.
        val padded = LoopbackCheck.analyze(ref, rec(20), sr, -60f, prePadMs = 10)
        assertEquals(10, padded.latencyMs)
        assertEquals(95, padded.score)
        // Only the fourth argument changes, from −60 to −30, and the score drops to 62.
        assertEquals(62, LoopbackCheck.analyze(ref, rec(20), sr, -30f).score)
    }

    @Test fun silentOrShortRecordingScoresZero() {
        // 9600 samples (200 ms) of pure silence score 0.
        assertEquals(0, LoopbackCheck.analyze(ref, ShortArray(sr / 5), sr, -60f).score)
        assertEquals("录音太短，重试一次", LoopbackCheck.analyze(ref, ShortArray(10), sr, -60f).verdict)
    }
}
