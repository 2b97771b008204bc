/*
 * Playback callbacks for one spoken line, sharing state through the owning Brain. onStart resets
 * the per-line acoustic measurements and guard windows. onDone records the end and logs a gate
 * summary when nothing counted as a barge-in. It then returns to listening and either hands the
 * turn to the host or tries interleave or chaining, while reporting the line to the server in the
 * background. onError closes the line as interrupted.
 */
package com.daldania.bozhu.brain

import com.daldania.bozhu.audio.TtsPlayer
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.net.Api
import kotlinx.coroutines.launch

/** 说话一句的播放回调：会话态复位、台词入库、播完收尾、触发链式/穿插。 */
internal class SpeakListener(
    private val brain: Brain,
    private val trigger: String,
    private val text: String,
    private val startedAt: Long,
    private val scriptId: Int,
) : TtsPlayer.Listener {
    /**
     * The sentinel values (-200 dB, -99 dB, zero counters) make this line's measurements start
     * fresh instead of carrying over the previous line's peaks.
     */
    override fun onStart() {
        brain.speakBase = -200f
        brain.envDb = -200f
        brain.speakLoud = 0
        brain.maxRise = -99f
        brain.maxRiseEnv = -99f
        brain.aiPeakDb = -200f    // 本句的AI基准重新判定
        brain.aiPeakReady = false
        brain.overAiFrames = 0
        brain.sustainFrames = 0   // 计数器随AI基准一起清
        brain.aiPeakLowFrames = 0
        brain.badgeTalkFrames = 0
        brain.maxOverAi = -99f    // 超AI基准诊断项复位
        brain.maxOverAiEnv = -99f
        brain.bargeHits = 0
        // 开播后的短暂保护期：内录 220ms，外放 320ms
        brain.speakGuardUntil = System.currentTimeMillis() + (if (brain.lineOut) 220L else 320L)
        // playAfterPrefetch compares this timestamp against its guardAt to discard audio that
        // arrives late.
        brain.speakStartAt = System.currentTimeMillis()
        brain.bargeCooldownUntil = 0L
        Logs.ai("【${brain.sourceTag(trigger)}】$text")
    }
    override fun onDone(interrupted: Boolean) {
        // 只有完整播完的句子才上报话术槽位
        val doneSlot = if (interrupted) -1 else brain.speakingSlot
        brain.lastSpeakAt = System.currentTimeMillis()
        brain.markAiSaidEnd(text, interrupted)
        // 外放时播完后约600ms内忽略自听尾音
        if (!brain.lineOut) brain.selfTailUntil = if (interrupted) 0L else System.currentTimeMillis() + 600
        // 本句无人抢话 → 输出一行门控诊断
        if (brain.bargeHits == 0) {
            // The thresholds in this message are text only, and the 1.5/2.5/4.5 dB figures are
            // literals. For example, line-in with echo cancellation prints +BARGE_DB or +1.5 dB,
            // and an external speaker prints +BARGE_OPEN_DB or +4.5 dB.
            Logs.sys("本句声学（${if (brain.lineOut) "内录头" else "外放"}${if (brain.capture.echoCancelOn) "·回声消除开" else "·回声消除关"}）"
                + "AI基准${brain.aiPeakDb.toInt()}dB 基线${brain.speakBase.toInt()}dB｜最高瞬时+${brain.maxRise.toInt()}dB "
                + "最高包络+${brain.maxRiseEnv.toInt()}dB 超AI基准最高+${brain.maxOverAi.toInt()}dB/包络+${brain.maxOverAiEnv.toInt()}dB｜门槛 "
                + "瞬时+${(if (brain.lineOut) brain.BARGE_DB else brain.BARGE_OPEN_DB).toInt()}dB 或 超基准+"
                + "${if (brain.lineOut && brain.capture.echoCancelOn) "1.5" else if (brain.lineOut) "2.5" else "4.5"}dB → 未判为抢话")
        }
        // composing is cleared before the delayed follow-up below, because chainNext there only
        // runs if lockCompose succeeds.
        brain.composing.set(false)
        if (brain.running) brain.setState(Brain.State.LISTEN, "监听中")
        if (brain.pendingTurnTake && brain.running) {
            // 主播说完了，等识别结果回来再接话
            brain.pendingTurnTake = false
            // Backdating means now minus hostStopAt already equals turnTakeMs; with turnTakeMs
            // 800, hostStopAt sits 800 ms in the past.
            brain.hostStopAt = System.currentTimeMillis() - brain.cfg.turnTakeMs
            Logs.sys("主播说完，等识别结果回来再接话")
        } else if (!interrupted && brain.running) {
            // 句末先试穿插，否则链式继续下一句
            brain.main.postDelayed({
                // Conditions are checked again after the 120 ms delay, since the brain may have
                // stopped or a new line may have started meanwhile. A successful interleave takes
                // precedence over chaining.
                if (brain.running && !brain.tts.isSpeaking) {
                    if (brain.sentenceEndInterleave(System.currentTimeMillis())) return@postDelayed
                    if (brain.chainActive && brain.running && !brain.tts.isSpeaking
                        && brain.lockCompose()) brain.chainNext()
                }
            }, 120)
        }
        // Measured from the caller's startedAt rather than from onStart.
        val dur = (System.currentTimeMillis() - startedAt).toInt()
        brain.scope.launch {
            try {
                val o = Api.logSpeak(brain.prefs.baseUrl, brain.prefs.token, brain.sessionId,
                    text, trigger, text.length, dur, scriptId)
                // A missing utterance_id yields 0, which skips the interrupt report.
                brain.utteranceId = o.optInt("utterance_id", 0)
                if (interrupted && brain.utteranceId > 0) {
                    // 被抢话：标这条台词中断
                    Api.logInterrupt(brain.prefs.baseUrl, brain.prefs.token, brain.sessionId, brain.utteranceId)
                    // Cleared after reporting so the same id is not marked interrupted again.
                    brain.utteranceId = 0
                }
            } catch (e: Exception) {
            }
            // 上报播完的话术槽位，服务端可能因此迭代话术
            if (doneSlot >= 0) {
                // Runs even if logSpeak threw. doneSlot is -1 for interrupted lines, and whenever
                // speakingSlot itself was negative.
                try {
                    val o = Api.linePlayed(brain.prefs.baseUrl, brain.prefs.token, doneSlot)
                    if (o.optInt("evolved", 0) == 1)
                        Logs.sys("话术已迭代：第 $doneSlot 句换新版本 v${o.optInt("version", 0)}，下次同步后念新话术")
                } catch (e: Exception) {
                }
            }
        }
    }
    override fun onError(msg: String) {
        // Unlike onDone, this also stops chaining, and no server report is sent for the failed
        // line.
        brain.composing.set(false); brain.chainActive = false
        // 播放失败按被打断收尾
        brain.markAiSaidEnd(text, true)
        Logs.err("播放失败：$msg")
        if (brain.running) brain.setState(Brain.State.LISTEN, "监听中")
    }
}
