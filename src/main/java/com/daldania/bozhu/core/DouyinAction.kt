/*
 * Turns spoken text into a single pending Douyin live-room command that another component picks
 * up. fromHost matches the text against phrase lists and hands the hit to request, which applies a
 * shared cooldown and stores action, argument and a sequence number. take hands the command out
 * once, and finish records the outcome for display and logging. Only one command is held, so a
 * newer accepted request overwrites one not yet taken.
 */
package com.daldania.bozhu.core

import java.util.concurrent.atomic.AtomicLong

/**
 * 语音指令 → 抖音直播间操作（讲解 / 打开链接）的通道。
 * 指令词 → fromHost()/request() 写入 (pendingAction, pendingArg)，执行方通过 take() 取走，执行完 finish() 回写结果。
 */
object DouyinAction {

    const val ACT_EXPLAIN = "explain"
    const val ACT_LINK = "link"

    /** 讲解类指令词（按优先级从长到短），命中的词作为参数下发 */
    private val EXPLAIN_WORDS = arrayOf(
        "打开讲解",
        "开始讲解",
        "点击讲解",
        "讲解一下",
        "讲一下这款",
        "讲一下",
        "讲解这款",
        "讲解这个",
        "讲解商品",
        "帮我讲解",
        "弹讲解",
        "讲解"
    )

    /** 链接类指令词，命中的词作为参数下发 */
    private val LINK_WORDS = arrayOf(
        "打开一号链接",
        "打开1号链接",
        "打开链接",
        "打开弹窗",
        "弹出商品",
        "打开小黄车",
        "打开购物袋",
        "一号链接",
        "1号链接",
        "几号链接",
        "上链接",
        "打开商品"
    )

    /** 界面上讲解按钮的节点关键词 */
    val explainNodeKeys = arrayOf("讲解中", "开始讲解", "点击讲解", "讲解商品", "讲解")

    /** 界面上链接/购物袋的节点关键词 */
    val linkNodeKeys = arrayOf("号链接", "购物袋", "小黄车", "商品卡", "链接")

    /**
     * Explain phrases are tried before link phrases, and each list in its order, so text
     * containing both kinds yields an explain command carrying the first explain phrase found.
     */
    fun fromHost(text: String): Boolean {
        val t = text.lowercase()
        for (w in EXPLAIN_WORDS) if (t.contains(w)) return request(ACT_EXPLAIN, w)
        for (w in LINK_WORDS) if (t.contains(w)) return request(ACT_LINK, w)
        return false
    }

    @Volatile var lastAction = ""
    @Volatile var lastAtMs = 0L
    @Volatile var lastResult = "未触发"   // 成功/失败 + detail

    private val lastAt = AtomicLong(0)   // 冷却锁
    const val COOLDOWN_MS = 2500L
    private val seqCounter = AtomicLong(0)
    @Volatile private var pendingSeq = 0L
    @Volatile private var pendingAction = ""
    @Volatile private var pendingArg = ""

    /** 冷却期内的重复请求直接忽略，但仍返回 true */
    @Synchronized
    fun request(action: String, arg: String): Boolean {
        val now = System.currentTimeMillis()
        // Within 2500 ms of the last accepted request nothing is stored: a request at 1000 blocks
        // one at 3000 but not one at 3600.
        if (now - lastAt.get() < COOLDOWN_MS) return true
        lastAt.set(now)
        pendingArg = arg
        pendingAction = action
        // Sequence numbers start at 1, so pendingSeq 0 means nothing is waiting, which take relies
        // on.
        pendingSeq = seqCounter.incrementAndGet()
        lastAction = action; lastAtMs = now
        lastResult = "已下发 · 等待抖音界面"
        return true
    }

    /** 取走待执行的指令，取后清空；没有则返回 null */
    @Synchronized
    fun take(): Cmd? = if (pendingSeq > 0) Cmd(pendingSeq, lastAt.get(), pendingAction, pendingArg).also { pendingSeq = 0L } else null

    /**
     * ts is the time of the accepted request that produced this command.
     */
    class Cmd(val seq: Long, val ts: Long, val action: String, val arg: String)

    /** 执行完回写结果并记日志 */
    fun finish(cmd: Cmd, ok: Boolean, detail: String) {
        lastResult = (if (ok) "成功" else "失败") + " · $detail"
        Logs.sys("语音指令 ${cmd.action}[${cmd.arg}] → $lastResult")
    }

    const val MAX_AGE_MS = 8000L

}
