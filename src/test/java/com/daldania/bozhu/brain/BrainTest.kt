package com.daldania.bozhu.brain

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.daldania.bozhu.audio.LoopbackCheck
import com.daldania.bozhu.core.DanmuBus
import com.daldania.bozhu.core.DouyinAction
import com.daldania.bozhu.core.LiveSync
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.Prefs
import com.daldania.bozhu.core.Room
import com.daldania.bozhu.core.RoomStore
import com.daldania.bozhu.net.Api
import com.daldania.bozhu.net.CheckResult
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import stubserver.StubServer

/**
 * Brain joined the way the app joins it: Prefs logged in to the stand-in server, config from the
 * cached bootstrap. The mic is Robolectric's AudioRecord fed from [mic] (one 20 ms frame per read,
 * silence when empty); server audio plays through the MediaPlayer shadow (200 ms per clip).
 */
@RunWith(RobolectricTestRunner::class)
class BrainTest {
    private lateinit var server: StubServer
    private lateinit var ctx: Context
    private lateinit var prefs: Prefs
    private lateinit var brain: Brain
    private val mic = LinkedBlockingQueue<ShortArray>()
    private val said = CopyOnWriteArrayList<String>()

    @Before fun up() {
        server = StubServer().start()
        ctx = RuntimeEnvironment.getApplication()
        prefs = Prefs(ctx)
        prefs.baseUrl = server.baseUrl
        prefs.token = Api.register(prefs.baseUrl, StubServer.USER, StubServer.PASS, prefs.deviceId, "pixel", "0.2.82").getString("token")
        prefs.bootstrapJson = Api.bootstrap(prefs.baseUrl, prefs.token, 0).toString()
        DanmuBus.clear(); LiveSync.reset()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                System.arraycopy(mic.poll() ?: ShortArray(n), 0, a, off, n)
                return n
            }
        }
        ShadowAudioRecord.setSourceProvider { source }
        brain = Brain(ctx)
        brain.onSpeakText = { t, _ -> said += t }
        brain.loadConfig(prefs.bootstrapJson)
    }

    @After fun down() { brain.release(); server.stop() }

    /** Waits for [cond], idling the main looper between looks unless [idle] is off. */
    private fun until(ms: Long = 10_000, idle: Boolean = true, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            if (idle) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** start as FloatService calls it; on success waits (main looper still) for session.start's id. */
    private fun start(requireCheck: Boolean = prefs.loopRequired): Pair<Boolean, String> {
        var r: Pair<Boolean, String>? = null
        brain.start(brain.cfg.anchorId, requireCheck) { ok, msg -> r = ok to msg }
        if (r!!.first && brain.sessionId == 0) until(idle = false) { brain.sessionId > 0 }
        return r!!
    }

    /** speak.log rows of the running session, oldest first. */
    private fun speaks(): List<JSONObject> = synchronized(server) { server.sessions.lastOrNull()?.speaks?.toList().orEmpty() }
    private fun spoken(trigger: String) = speaks().filter { it.optString("trigger_type") == trigger }.map { it.optString("content") }

    /** initTts as the service calls it; the engine shadow reports ready. */
    private fun systemTts(): ShadowTextToSpeech {
        var ready = false
        brain.initTts { ready = it }
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        until { ready }
        return engine
    }

    private fun feed(pcm: ShortArray) { for (i in pcm.indices step 320) mic += pcm.copyOfRange(i, minOf(i + 320, pcm.size)).copyOf(320) }

    /** session.start gives the id, the opening is fetched from tts and logged; stop reports and times the room. */
    @Test fun sessionSpeaksOpeningThenStopReportsAndTimesTheRoom() {
        val rooms = RoomStore(ctx)
        val room = rooms.upsert(Room(name = "一号间")).also { rooms.setActive(it.id) }
        val system = systemTts()
        val t0 = System.currentTimeMillis()
        assertEquals(true to "已开始", start())
        assertSame(brain, Brain.active)
        until { speaks().isNotEmpty() }
        assertEquals(server.sessions.single().id, brain.sessionId)
        val open = brain.cfg.sceneOpen
        assertEquals(open, speaks().first().getString("content"))
        assertEquals(open, said.first())
        val acts = server.actions
        assertTrue(acts.indexOf("tts") in 0 until acts.indexOf("speak.log"))
        assertTrue(system.spokenTextList.isEmpty())
        Thread.sleep(maxOf(0L, t0 + 1100 - System.currentTimeMillis()))
        val sid = brain.sessionId
        brain.stop()
        assertNull(Brain.active)
        assertFalse(brain.isRunning)
        until { synchronized(server) { server.sessions.single().stoppedAt > 0 } }
        assertEquals(sid, prefs.lastSessionId)
        assertTrue(rooms.get(room.id)!!.totalSec >= 1)
        assertEquals(0L, rooms.timingId())
    }

    /** When the server cannot synthesize (a picked clone it does not have), the system TTS speaks the line. */
    @Test fun openingFallsBackToSystemTtsWhenServerAudioFails() {
        prefs.voicePick = "clone:99"
        brain.loadConfig(prefs.bootstrapJson)
        val system = systemTts()
        start()
        until(15_000) { speaks().isNotEmpty() }
        val open = brain.cfg.sceneOpen
        assertEquals(open, speaks().first().getString("content"))
        assertEquals(open, system.spokenTextList.first())
        assertTrue("tts" in server.actions)
    }

    /** After the program has said its qa steps, comments pushed into DanmuBus get named replies from ai.compose (two questions, two answers); three askers on one topic get a topic segment; an arrival gets a welcome. */
    @Test fun commentGetsComposedReplyAndArrivalGetsWelcome() {
        start()
        Brain.active!!.onArrival("小红")
        until { said.any { it.startsWith("有家人问") } }
        assertTrue(DanmuBus.push("小明：这个多少钱", DanmuBus.SRC_BROWSER))
        assertTrue(DanmuBus.push("小刚：主播是哪里人", DanmuBus.SRC_BROWSER))
        listOf("阿一：质量怎么样", "阿二：是正品吗", "阿三：售后管不管").forEach { DanmuBus.push(it, DanmuBus.SRC_BROWSER) }
        until(20_000) { spoken("comment").count { it.startsWith("小") } == 2 && spoken("welcome").isNotEmpty() && spoken("topic").isNotEmpty() }
        val reply = spoken("comment").single { it.startsWith("小明") }
        assertTrue(reply, "这个多少钱" in reply)
        assertTrue(spoken("topic").single(), "质量" in spoken("topic").single())
        assertTrue(spoken("comment").single { it.startsWith("小刚") }.contains("主播是哪里人"))
        assertTrue(reply in said)
        assertTrue("ai.compose" in server.actions)
        assertEquals(listOf("小红"), spoken("welcome"))
        assertTrue(prefs.welcomedSeen.startsWith("小红|"))
    }

    /** Danmu settings from Prefs: interval mode picks only keyword danmu; read-name off leaves the name out. */
    @Test fun intervalModeAnswersKeywordDanmuWithoutTheName() {
        prefs.danmuMode = "interval"; prefs.danmuIntervalSec = 3; prefs.danmuKeywords = "多少，包邮"; prefs.readName = false
        start()
        listOf("主播今天穿得真好看", "背景音乐叫什么", "这个多少钱呀", "刚来的，讲讲吧").forEach { DanmuBus.push("阿强：$it", DanmuBus.SRC_BROWSER) }
        until { spoken("comment").isNotEmpty() && speaks().size >= 4 }
        val reply = spoken("comment").single()
        assertTrue(reply, "这个多少钱呀" in reply && "阿强" !in reply)
        assertEquals(1, server.actions.count { it == "ai.compose" })
    }

    /** Mic frames pass VoiceGate, a voiced segment goes to asr.chunk and its text to onHostSpeech; talking over a line barges in and gets a turn-taking reply; an echo of the AI's own line is dropped. */
    @Test fun hostVoiceGoesThroughGateAndAsrToHostText() {
        // line-in plugged (wired output): no speaker echo-tail window after the AI's own lines
        val am = ctx.getSystemService(AudioManager::class.java)
        shadowOf(am).setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
        prefs.micYield = false; prefs.lastLoopScore = 60
        val heard = CopyOnWriteArrayList<String>()
        brain.onHostSpeech = { heard += it }
        assertTrue(start().first)
        // 1.2 s of a 200 Hz voiced tone; the main looper stays still, so the AI does not talk over it
        val voice = ShortArray(60 * 320) { (6000 * sin(2 * PI * 200 * it / 16000)).toInt().toShort() }
        feed(voice)
        until(idle = false) { heard.isNotEmpty() }
        val text = heard.single()
        assertTrue(text, text.startsWith("主播说了约 2.4 秒"))
        assertEquals(1, brain.sentSegments)
        // talking over a line that is playing (auto barge-in, on by default) stops it, logs it interrupted;
        // the host is heard and the turn-taking reply follows
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        brain.sayNow("这一句会被主播压过去")
        until { "这一句会被主播压过去" in said && brain.tts.isSpeaking }
        Thread.sleep(300)   // past the speak guard, the mic hears only the line (silence here)
        feed(voice.map { (it * 3 / 2).toShort() }.toShortArray())
        until { speaks().any { it.getString("content") == "这一句会被主播压过去" && it.optBoolean("interrupted") } }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        until { heard.size == 2 && spoken("turn_take").isNotEmpty() }
        val log = speaks()
        assertEquals("turn_take", log[log.indexOfFirst { it.optBoolean("interrupted") } + 1].getString("trigger_type"))
        assertTrue(heard[1], heard[1].startsWith("主播说了约") && heard[1] != text)
        // the AI's own line coming back through the mic is dropped
        val seq = Logs.lastSeq()
        brain.sayNow(text)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(text in said)
        feed(voice)
        until(idle = false) { Logs.since(seq, 120).any { "助播自己的回声" in it.text } }
        assertEquals(3, server.actions.count { it == "asr.chunk" })
        assertEquals(2, heard.size)
        DouyinAction.take()
        brain.onHostText("好，帮我讲解一下这款", true)
        assertEquals(DouyinAction.ACT_EXPLAIN, DouyinAction.take()?.action)
    }

    /** LiveSync.tick pushes danmu, logs, queue and now-speaking; runs staged commands and acks them next round. */
    @Test fun liveSyncMirrorsTheSessionAndRunsStagedCommands() {
        val hints = CopyOnWriteArrayList<String>()
        brain.onState = { _, h -> hints += h }
        start()
        until { brain.nowSpeaking() != null }
        DanmuBus.push("小李：今天有优惠吗", DanmuBus.SRC_BROWSER)
        assertTrue(LiveSync.tick(brain, prefs))
        val sent = server.syncs.last()
        val msg = sent.getJSONArray("msgs").getJSONObject(0)
        assertEquals("小李" to "今天有优惠吗", msg.getString("user") to msg.getString("content"))
        assertTrue(sent.getJSONArray("logs").length() > 0)
        val q = brain.queueSnapshot()
        assertEquals(q.map { it.second }, sent.getJSONArray("queue").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("text") } })
        assertEquals(brain.nowSpeaking()!!.second, sent.getJSONObject("now").getString("text"))
        val ok = listOf(server.stage("say", JSONObject().put("payload", "控制台插话：今天全场包邮")),
            server.stage("danmu.sim", JSONObject().put("user", "测试员").put("content", "模拟一条弹幕")),
            server.stage("pause"))
        val odd = server.stage("reboot")
        assertTrue(LiveSync.tick(brain, prefs))
        until { "控制台插话：今天全场包邮" in said && "控制台已暂停" in hints }
        assertEquals("测试员：模拟一条弹幕", DanmuBus.recent(1).single().text)
        // a round that can't reach the console keeps the acks for the next one
        val up = prefs.baseUrl
        prefs.baseUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        assertFalse(LiveSync.tick(brain, prefs))
        prefs.baseUrl = up
        assertTrue(LiveSync.tick(brain, prefs))
        val acks = server.staged.associate { it.id to it.ack!!.getBoolean("ok") }
        assertEquals(ok.map { true } + false, (ok + odd).map { acks[it] })
    }

    /** Console queue commands act on the unplayed program; skipping the line being spoken stops it and marks it interrupted. */
    @Test fun queueCommandsActOnTheUnplayedProgram() {
        start()
        fun texts() = brain.queueSnapshot().map { it.second }
        until { brain.isSpeaking && texts().size >= 5 && brain.nowSpeaking()?.second == texts()[0] }
        val q = texts()
        assertEquals(5, q.take(5).distinct().size)
        brain.topQueue(q[4])
        assertEquals(listOf(q[0], q[4], q[1], q[2], q[3]), texts().take(5))
        brain.skipQueue(2)
        assertEquals(listOf(q[0], q[4], q[2], q[3]), texts().take(4))
        brain.clearQueue()
        assertEquals(listOf(q[0]), texts())
        brain.skipQueue(0)
        until { speaks().any { it.optBoolean("interrupted") } }
        assertEquals(q[0], speaks().single { it.optBoolean("interrupted") }.getString("content"))
        // paused by the console, queue.top only moves the line up; it is read first after resume
        until { texts().size >= 3 }
        brain.setPausedByConsole(true)
        until(15_000) { !brain.isSpeaking && !brain.composing.get() }
        val n = said.size
        val top = texts().last { it != "报时" }
        brain.topQueue(top)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(n, said.size)
        brain.setPausedByConsole(false)
        until { said.size > n }
        assertEquals(top, said[n])
    }

    /** selfCheck plays the chirp, scores the recording, reports check.report, keeps the score; the gate then opens. */
    @Test fun selfCheckScoresTheLoopReportsItAndOpensTheGate() {
        prefs.micYield = false
        var res: CheckResult? = null
        val seq = Logs.lastSeq()
        brain.selfCheck { res = it }
        // recording starts about 0.5 s in: the line-in loop brings the chirp back to the mic then
        Thread.sleep(650)
        feed(LoopbackCheck.makeChirp(16000, 25).map { (it / 2).toShort() }.toShortArray())
        until { res != null }
        val r = res!!
        assertTrue(r.verdict, r.score >= 60)
        assertEquals(r.score, prefs.lastLoopScore)
        assertFalse(Logs.since(seq, 120).any { "放音失败" in it.text })
        until { server.account().lastCheck != null }
        assertEquals(r.score, server.account().lastCheck!!.getInt("score"))
        assertFalse(brain.capture.isRunning)
        assertEquals(true to "已开始", start())
    }

    /** Start gate: with requireCheck a score under 60 refuses; debug or mic-yield lets it through, and mic-yield leaves the mic off. */
    @Test fun startGateAndMicYield() {
        prefs.micYield = false
        prefs.lastLoopScore = 59
        val (ok, msg) = start(true)
        assertFalse(ok)
        assertTrue(msg, "上次 59 分" in msg)
        assertNull(Brain.active)
        prefs.lastLoopScore = 60
        assertTrue(start(true).first)
        assertTrue(brain.capture.isRunning && brain.micReady)
        assertEquals(false to "已经在运行", start(true))
        brain.stop()
        prefs.lastLoopScore = 0; prefs.debugMode = true
        assertTrue(start(true).first)
        brain.stop()
        prefs.debugMode = false; prefs.micYield = true
        assertTrue(start(true).first)
        assertTrue(brain.micYield)
        assertFalse(brain.capture.isRunning || brain.micReady)
    }

    /** Repeat filter: a line equal to, inside, sharing its head with or mostly overlapping a recent one is a repeat; very short lines never are. */
    @Test fun linesLikeARecentOneCountAsRepeats() {
        brain.muted = true
        brain.sayNow("今天这款手工牛肉干真的特别好吃，大家快去拍")
        until { brain.nowSpeaking() != null }
        assertTrue(brain.tooSimilar("今天这款手工牛肉干真的特别好吃大家快去拍！"))
        assertTrue(brain.tooSimilar("手工牛肉干真的特别好吃"))
        assertTrue(brain.tooSimilar("今天这款手工牛肉干真的特别香，回购三次了"))
        assertFalse(brain.tooSimilar("发货很快，明天就能到家"))
        assertFalse(brain.tooSimilar("好吃"))
    }

    /** The arrival seen-set persists across instances: names seen within 30 minutes are not queued again; stale ones drop. */
    @Test fun arrivalSeenSetPersistsAndDropsStaleNames() {
        fun seen() = prefs.arrivalSeenStore.lines().filter { '|' in it }.associate { it.substringBefore('|') to it.substringAfter('|').toLong() }
        val t0 = System.currentTimeMillis()
        prefs.arrivalSeenStore = "老王|${t0 - 31 * 60_000L}\n"
        brain.onArrival("小红~")
        val first = seen().getValue("小红")
        assertTrue(first >= t0)
        assertFalse("老王" in seen())
        val again = Brain(ctx)
        try {
            Thread.sleep(5)
            again.onArrival("小红")
            assertEquals(first, seen()["小红"])
            again.onArrival("老王")
            assertTrue(seen().getValue("老王") > first)
        } finally { again.release() }
    }
}
