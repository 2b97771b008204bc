package com.daldania.bozhu.core

/**
 * 直播间链接清洗。
 * 从用户粘贴的文本里尽量提取直播间 URL（v.douyin.com 短链 / live.douyin.com / 抖音域名）。
 */
object RoomUrl {
    const val HOME = "https://live.douyin.com/"

    private val RE_SHORT = Regex("""https?://v\.douyin\.com/[A-Za-z0-9_\-]+/?""", RegexOption.IGNORE_CASE)
    private val RE_LIVE = Regex("""https?://live\.douyin\.com/(?:u/)?\d{6,}/?""", RegexOption.IGNORE_CASE)
    private val RE_DOUYIN =
        Regex("""https?://[A-Za-z0-9.\-]*(?:douyin|amemv)\.com/[A-Za-z0-9._~:/?#@!$&'()*+,;=%\-]*""", RegexOption.IGNORE_CASE)
    private val RE_ANY = Regex("""https?://[A-Za-z0-9._~:/?#@!$&'()*+,;=%\-]+""", RegexOption.IGNORE_CASE)
    private val RE_DIGITS = Regex("")

    private fun trimTail(s: String): String = s.trimEnd(*charArrayOf())

    /**
     * 从粘贴进来的原始文本里提取直播间链接本体（未必带 http）。
     * 不碰网络；命中 RE_DIGITS 原样返回，否则优先级：v.douyin.com 短链 > live.douyin.com > 其它抖音域名 > 任何 http(s):// > 同时含 . 和 / 的片段
     */
    fun extract(raw: String?): String {
        // A null input is treated as empty, so clipboard text can be passed straight in.
        val s = raw.orEmpty().trim()
        if (s.isEmpty()) return ""
        if (RE_DIGITS.matches(s)) return s
        RE_SHORT.find(s)?.let { return it.value }
        RE_LIVE.find(s)?.let { return it.value }
        RE_DOUYIN.find(s)?.let { return trimTail(it.value) }
        RE_ANY.find(s)?.let { return trimTail(it.value) }
        // Last resort for text with no scheme: the first piece holding both '.' and '/' but no
        // '@', so "live.douyin.com/123456" is kept and an email-like piece is skipped.
        val r = s.split(*charArrayOf()).firstOrNull { x -> x.contains('.') && x.contains('/') && !x.contains('@') }
        if (r != null) return trimTail(r)
        return ""
    }

    /** 把任意输入规整成可导航 URL。空 → HOME；命中 RE_DIGITS → live.douyin.com/ 后接原文；无 scheme → https:// 补上 */
    fun normalize(raw: String?): String {
        val c = extract(raw)
        if (c.isEmpty()) return HOME
        if (RE_DIGITS.matches(c)) return "https://live.douyin.com/$c"
        return if (c.startsWith("http://", true) || c.startsWith("https://", true)) c else "https://$c"
    }

    /**
     * A plain substring test on the lowercased text, so a URL that only mentions douyin.com in its
     * query also counts.
     */
    fun isDouyin(url: String?): Boolean = url.orEmpty().lowercase().let { it.contains("douyin.com") || it.contains("amemv.com") }

    /** 是否对用户输入做过清洗 */
    fun wasCleaned(raw: String?, clean: String?): Boolean {
        val r = raw.orEmpty().trim()
        val c = clean.orEmpty().trim()
        return c.isNotEmpty() && r.isNotEmpty() && r != c
    }
}
