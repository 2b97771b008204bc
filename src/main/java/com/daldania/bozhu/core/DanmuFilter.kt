/*
 * Cleans text lines read from a live-stream screen, sorts them into entry, gift and chat kinds,
 * and rejects UI labels and system-looking lines. Every public check first normalizes its input
 * with clean. classify and isFeed try joinName before giftOf, so a line that fits both patterns
 * counts as an entry. isComment filters by length, digit-only rules, the LABELS and NOISE tables,
 * and then a split on "name：body". Deduper keeps one lock-guarded map of key to last-seen time,
 * which first, mark and reset all share.
 */
package com.daldania.bozhu.core

/**
 * 直播间评论清洗、来源分类（进场 / 礼物 / 弹幕）与去重过滤器。
 *
 * 进场、礼物等动态没有类型字段可区分，这里用 **「昵称 + 动作」** 的启发式把它们分出来。
 *
 * 分类优先级：enter（进场/来了） > gift（送出礼物） > danmu（真·弹幕）。
 */
object DanmuFilter {

    // 来源识别分类
    const val KIND_ENTER = "enter"
    const val KIND_GIFT = "gift"
    const val KIND_DANMU = "danmu"

    /**
     * Only isComment uses this limit, so a cleaned line longer than 100 characters never counts as
     * a comment.
     */
    private const val MAX_LEN = 100

    // —— 界面上的非弹幕文案 ——
    private val LABELS = hashSetOf(
        // 顶部导航 / tab
        "关注", "已关注", "分享", "更多", "礼物", "购物袋", "商品", "直播", "推荐",
        "同城", "首页", "消息", "我",
        // 操作 / 弹窗
        "取消", "发送", "确定", "清屏", "举报", "投诉", "设置", "返回", "关闭",
        // 状态 / 数字 / 榜单
        "在线", "人气", "榜单", "小时榜", "人气榜", "在线观众", "观众", "粉丝团", "点亮",
        // 占位 / 引导
        "说点什么", "说点什么…", "说点什么...", "和大家聊点什么", "发送弹幕",
        // 商品 / 直播间标签
        "商品讲解", "直播公告", "直播间公告", "抖音", "直播中", "回放", "看回放",
        "更多直播", "全部", "展开", "收起", "评论", "为你推荐",
        // 控制 / 清晰度 / 身份
        "免流", "清晰度", "标清", "高清", "超清", "原画", "管理员", "主播", "房管",
        // 身份 / 功能入口
        "新人", "粉丝", "关注的人", "同城推荐", "直播间", "购物", "小黄车", "讲解",
        "连麦", "美化", "翻转", "镜像", "充值", "排行", "榜单排名",
        // 状态提示
        "直播已结束", "主播暂时离开", "网络不佳", "加载中", "刷新", "重试", "秒", "分钟"
    )

    // 行尾可选的「· 地区」标签
    private const val IP_TAIL = """(?:\s*[·・•]\s*[^，。？！,.!?]{1,12})?"""

    /**
     * Each pattern is tested with matches, so it must cover the whole cleaned line; "小王 来了 · 广东"
     * fits the first pattern through the optional IP_TAIL.
     */
    private val NOISE: List<Regex> = listOf(
        // 进场整段匹配
        Regex("""^.{1,24}(\s来了|进入了?直播间|进入直播|加入直播间)$IP_TAIL$"""),
        // 关注 / 分享 / 点赞
        Regex("""^.{1,24}(关注了主播|关注了你|分享了直播间|为主播点赞了?|点赞了|点赞了主播)$"""),
        // 送礼整段
        Regex("""^.{1,24}(送出了?|赠送了?|投喂了?)\s*.{0,16}$"""),
        // 粉丝团 / 成为粉丝 / 加入粉丝团
        Regex("""^.{1,24}(加入了?粉丝团|成为.{0,10}粉丝团.*)$"""),
        // 拍/购买类（含「拍了拍你」）
        Regex("""^.{1,24}(拍了拍你|拍了一拍|正在购买|去购买|已购买|正在去购买|抢购中).*$"""),
        // 已售/销量/库存 系统行
        Regex("""^.{0,24}(已售\s*\d+|销量\s*\d+|库存\s*\d+).*$"""),
        // 输入框占位 / 引导
        Regex("""^.{0,6}(说点什么|发条弹幕|聊点什么|快来评论).*$"""),
        // 在线/人气/点赞/评论 数值（含紧跟人/次的）
        Regex("""^.{0,8}(在线|人气|场观|观看|点赞|评论数)\s*[:：]?\s*[\d.,]+\s*[万wW亿]?\s*(人|次)?$"""),
        Regex("""^[\d.,]+\s*[万wW亿]?\s*(人|次|位)?$"""),
        // 系统/公告/提示 标签头
        Regex("""^(系统|提示|公告|房间公告)\s*[:：].*$"""),
        // 纯状态文案
        Regex("""^.*(直播已结束|主播暂时离开|直播暂未开始|网络不稳定).*$"""),
    )

    // —— 来源识别 ——
    private val JOIN_IGNORE = hashSetOf("我","你","他","她","它","我们","你们","大家","有人","谁")
    /**
     * The lazy name group takes the shortest nickname before the action; "小王 来了 · 广东" yields "小王".
     */
    private val JOIN_RE = Regex(
        """^(.{1,24}?)\s*(来了|进入了?直播间|加入直播间|加入了直播间)(?:\s*[·・•]\s*[^，。？！,.!?]{1,12})?$"""
    )
    // 礼物：昵称 + 送出/赠送/投喂/打赏/送给主播 + 礼物名
    private val GIFT_RE = Regex(
        """^(.{1,24}?)\s*(?:送出|赠送|投喂|打赏|送给主播)\s*了?\s*(.{1,20})$"""
    )
    // 礼物名中出现其中任一字则视为聊天，而非礼物行
    private const val GIFT_BAD = "的了过就都也还很太吗呢吧啊我你他"

    /** 「XX 来了/进入了直播间」→ 返回 XX（昵称）；非进场行返回 null。 */
    fun joinName(text: String): String? {
        val t = clean(text)
        if (t.isEmpty()) return null
        val m = JOIN_RE.find(t) ?: return null
        // Everything from the first colon on is dropped, so for "助手：小王 来了" the name becomes "助手".
        val u = m.groupValues[1].trim().replace(Regex("""[：:].*$"""), "").trim()
        // A pronoun such as "大家" in "大家来了" is read as chat, so it gives null.
        return u.takeIf { it.isNotEmpty() && it !in JOIN_IGNORE }
    }

    /**
     * 「XX 送出/赠送/投喂 礼物」→ (昵称, 礼物名)；非礼物行返回 null。
     * 超过 48 字或礼物名像聊天的行不算礼物。
     */
    fun giftOf(text: String): Pair<String, String>? {
        val t = clean(text)
        // Gift lines longer than 48 characters are treated as chat.
        if (t.isEmpty() || t.length > 48) return null
        // 含句读标点的按弹幕处理
        if (t.any { it == '。' || it == '？' || it == '，' || it == '！' || it == '?' || it == '!' }) return null

        // 昵称去掉冒号及其后内容；礼物名含 GIFT_BAD 中的字则像在聊天
        GIFT_RE.find(t)?.let { m ->
            val n = m.groupValues[1].trim().replace(Regex("""[：:].*$"""), "").trim()
            val g = m.groupValues[2].trim()
            // A one-character gift name is rejected; for "小王送出了花" the optional 了 is consumed,
            // which leaves "花" and returns null.
            if (n.isEmpty() || g.length < 2) return null
            if (n in JOIN_IGNORE) return null
            // In "小王送出了我的心", the gift name contains 我 and 的, so the line reads as chat.
            if (g.any { it in GIFT_BAD }) return null
            return n to g
        }
        return null
    }

    /**
     * 来源识别分类：
     *  - "enter"：「XX 来了/进入了直播间…」进场行
     *  - "gift"：「XX 送出了 …」礼物行
     *  - "danmu"：其余
     */
    fun classify(raw: String?): String {
        val t = clean(raw)
        if (t.isEmpty()) return KIND_DANMU
        // The entry check runs first, so a line matching both patterns is reported as an entry.
        if (joinName(t) != null) return KIND_ENTER
        if (giftOf(t) != null) return KIND_GIFT
        return KIND_DANMU
    }

    /**
     * 是否应展示为直播间信息流：像评论的行，或进场 / 送礼行。
     */
    fun isFeed(raw: String?): Boolean {
        // NOISE patterns reject entry and gift lines inside isComment, so the two checks below put
        // those lines back into the feed.
        if (isComment(raw)) return true
        val t = clean(raw)
        if (t.isEmpty()) return false
        if (joinName(t) != null) return true
        if (giftOf(t) != null) return true
        return false
    }

    /** 归一化：不换行空格→空格、多空白压缩、去首尾。 */
    fun clean(raw: String?): String {
        if (raw == null) return ""
        // Java's \s does not match U+00A0 by default, which is why the no-break space is replaced
        // before whitespace is collapsed.
        return raw.replace('\u00A0', ' ').replace(Regex("""\s+"""), " ").trim()
    }

    fun isNoise(text: String): Boolean {
        val t = clean(text)
        if (t.isEmpty()) return true
        if (t in LABELS) return true
        return NOISE.any { it.matches(t) }
    }

    /** 把 OCR「昵称：正文」拆开。 */
    fun split(text: String): Pair<String, String> {
        val t = clean(text)
        val i = t.indexOfFirst { it == '：' || it == ':' }
        // A colon at index 0 or past 24, or no colon (-1), means no split.
        if (i in 1..24) {
            val name = t.substring(0, i).trim()
            val body = t.substring(i + 1).trim()
            // A name containing sentence punctuation means the colon is part of the text, so the
            // whole line is returned as the body.
            if (name.isNotEmpty() && !name.any { it in "。？！，" }) return name to body
        }
        return "" to t
    }

    /** 是否像一条真·直播聊天弹幕（较严）。 */
    fun isComment(raw: String?): Boolean {
        val t = clean(raw)
        if (t.length < 2 || t.length > MAX_LEN) return false
        val alnum = t.filter { it.isLetterOrDigit() }
        if (alnum.isEmpty()) return false
        // 纯数字：仅 3~4 位算评论
        if (alnum.length == t.length && alnum.all { it.isDigit() }) {
            return alnum.length in 3..4
        }
        if (isNoise(t)) return false
        val (name, body) = split(t)
        if (name.isNotEmpty()) {
            // "小王：" and "小王：!!!" both fail because their body has no letter or digit.
            if (body.isEmpty()) return false
            val bContent = body.filter { it.isLetterOrDigit() }
            return bContent.isNotEmpty()
        }
        if (alnum.length < 2) return false
        // Text with no name prefix is capped at 40 characters.
        return t.length <= 40
    }

    /** 有界缓存去重 */
    class Deduper(private val ttlMs: Long = 600_000, private val max: Int = 600) {
        private val seen = HashMap<String, Long>()
        private val lock = Any()
        /**
         * The key maps ASCII colons to full-width, removes spaces and lowercases, so "Hi : OK" and
         * "hi：ok" dedupe together.
         */
        private fun key(t: String) = t.replace(':', '：').replace(" ", "").lowercase()
        fun first(text: String): Boolean {
            val k = key(clean(text))
            if (k.isEmpty()) return false
            val now = System.currentTimeMillis()
            synchronized(lock) {
                val old = seen[k]
                // A repeat inside ttlMs returns false without refreshing the timestamp. After
                // ttlMs the text is accepted again and restamped.
                if (old != null && now - old < ttlMs) return false
                seen[k] = now
                // Pruning runs only past max. Expired entries go first, then the oldest half by
                // timestamp; 601 fresh entries drop to 301.
                if (seen.size > max) {
                    val it = seen.entries.iterator()
                    while (it.hasNext()) if (now - it.next().value > ttlMs) it.remove()
                    // 仍超限时丢弃最旧的一半
                    if (seen.size > max) {
                        seen.entries.sortedBy { e -> e.value }
                            .let { list -> list.take(list.size / 2).forEach { seen.remove(it.key) } }
                    }
                }
            }
            return true
        }
        /**
         * Stamps the text without checking it, so a later first call on the same text within ttlMs
         * returns false; this method never prunes.
         */
        fun mark(text: String) {
            val k = key(clean(text))
            if (k.isEmpty()) return
            synchronized(lock) { seen[k] = System.currentTimeMillis() }
        }
        fun reset() { synchronized(lock) { seen.clear() } }
    }
}
