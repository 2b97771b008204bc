/*
 * Holds JavaScript source strings that the host injects into a live-stream page. Each script
 * reports back through window.AIBozhuJsb, the name held in BRIDGE. HOOK installs a comment scraper
 * that removes duplicate text and shares window globals (__abzTick, __abzTimer, __abzOb): a
 * re-injection returns early while the heartbeat is under 15 seconds old, and a stale install is
 * torn down and replaced. DIAG reports one snapshot through onDiag. The media scripts share
 * __abzMute and __abzMuteTimer: MEDIA_SHOW and MEDIA_LIVE clear the flag and stop the timer, while
 * MEDIA_MUTE and MEDIA_OFF set both up through mediaScript.
 */
package com.daldania.bozhu.core

/**
 * 注入进直播页的 JS 脚本：弹幕抓取、页面诊断和播放器声音控制。
 */
object DanmuJs {

    /** 注入回调的对象名，所有 JS 回调挂这里 */
    const val BRIDGE = "AIBozhuJsb"

    /**
     * 弹幕抓取脚本。
     *
     * 幂等安装（15 秒内有过心跳就不重复装），每 2.5 秒一轮：按选择器直取评论项，取不到时
     * 退回容器启发式；每两轮回报一次实时人数 / 累计场观；每轮 onDanmuPing 续心跳。
     * 另有 MutationObserver 在 DOM 变化时补扫一轮，注入 3 秒后只在有问题时回报一次页面体检。
     */
    val HOOK: String = """
(function(){
  var now = Date.now();
  /* 幂等：脚本还活着（15 秒内有过心跳）就别重复装；装过但已停摆则重装一份 */
  if (window.__abz && window.__abzTick && (now - window.__abzTick) < 15000) return;
  window.__abz = true;
  window.__abzTick = now;
  if (window.__abzTimer) { try { clearInterval(window.__abzTimer); } catch(e) {} window.__abzTimer = null; }
  if (window.__abzOb) { try { window.__abzOb.disconnect(); } catch(e) {} window.__abzOb = null; }

  var seen = {}, seenN = 0, sentN = 0;
  function send(t){
    t = (t || '').replace(/\s+/g, ' ').trim();
    if (t.length < 2 || t.length > 100) return;
    if (/^[0-9\s:：.]+$/.test(t)) return;
    if (seen[t]) return;
    if (seenN > 800) { seen = {}; seenN = 0; }   /* 上限保护，满了清空重来 */
    seen[t] = 1; seenN++; sentN++;
    try { window.AIBozhuJsb.onComment(t); } catch(e) {}
  }

  /*
   * 取一条评论的「昵称：内容」。
   *
   * 为什么不能直接用 textContent：
   *   抖音网页版一条评论是「昵称」「内容」两个 span 相连，textContent 拼出来是
   *   「张三多少钱」—— 昵称和问题糊成一串，没有冒号。
   *   而下游（DanmuFilter.split）正是靠冒号拆昵称的，没有冒号就永远拆不出来，
   *   「回复时念出对方名字」也就无从谈起。
   *
   * 做法：先按 class 关键字找昵称节点和内容节点，拼成「昵称：内容」；
   *   任何一步不成立（平台改版、结构不同、选错节点）就原样返回 textContent ——
   *   保底行为和以前完全一致，不会因为这次改动少抓到弹幕。
   */
  var NICK_SEL = '[class*="nickname"],[class*="nickName"],[class*="user-name"],' +
    '[class*="userName"],[class*="user_name"],[data-e2e*="nickname"],[class*="author"]';
  var CONT_SEL = '[class*="content"],[class*="message"],[class*="commentText"],' +
    '[data-e2e*="content"],[class*="text"]';
  function rowText(e){
    var raw = e.textContent || '';
    try {
      var nk = e.querySelector(NICK_SEL);
      var ct = e.querySelector(CONT_SEL);
      if (nk && ct && nk !== ct && !nk.contains(ct) && !ct.contains(nk)) {
        var n = (nk.textContent || '').replace(/\s+/g, ' ').trim();
        var c = (ct.textContent || '').replace(/\s+/g, ' ').trim();
        /* 昵称 1~24 字（再长多半是把整行当昵称）；内容至少 2 字；
           内容必须比整行短（等于整行说明选到了包装层，拼了会重复）。 */
        if (n && c && n !== c && n.length <= 24 && c.length >= 2 &&
            c.length < raw.replace(/\s+/g, ' ').trim().length) {
          return n + '：' + c;
        }
      }
    } catch(err) {}
    return raw;
  }

  /*
   * 一次查询覆盖各平台的新旧类名。
   * 抖音网页版历史上用过 webcast-chatroom___items（三下划线）和 webcast-chatroom__items（两下划线），
   * 旧脚本只写了后者，改版后就靠全页兜底硬扫 —— 那是卡死的主因。这里两套都写全。
   */
  var SEL = '[data-e2e="comment-item"],[data-e2e="chatroom-item"],' +
    '[data-e2e="comment-list"] > div,[data-e2e="chatroom-list"] > div,' +
    '.webcast-chatroom___items > div,.webcast-chatroom___item,' +
    '.webcast-chatroom__items > div,.webcast-chatroom__item,' +
    '[class*="webcast-chatroom"] [class*="item"],' +
    '[class*="chatroom"] [class*="item"],' +
    '[class*="comment-list"] [class*="item"],' +
    '[class*="CommentItem"],[class*="barrage"] [class*="item"]';

  /* 直取评论项：只取列表末尾 30 个（新的在最后），textContent 不触发排版 */
  function collectSel(){
    var ns;
    try { ns = document.querySelectorAll(SEL); } catch(e) { ns = []; }
    var n = ns.length;
    var start = n > 30 ? n - 30 : 0;
    for (var i = start; i < n; i++) {
      var e = ns[i];
      if (!e) continue;
      send(rowText(e));
    }
    return n;
  }

  /* ---------- 兜底：容器启发式（只在直取为 0 时跑，且只查少量 class 命中项） ---------- */
  var box = null, boxN = 0, boxFail = 0;
  function pickBox(){
    if (boxFail > 6) return null;            /* 连续失败就先歇一会儿，别每轮都扫 */
    var pools;
    try {
      pools = document.querySelectorAll('[class*="chat"],[class*="comment"],[class*="danm"],[class*="barrage"],[aria-live],[role="log"]');
    } catch(e) { pools = []; }
    var best = null, bestN = 0;
    for (var i = 0; i < pools.length && i < 80; i++) {
      var p = pools[i];
      var c = p.children ? p.children.length : 0;
      if (c >= 3 && c > bestN) { bestN = c; best = p; }
    }
    return best;
  }
  function collectBox(){
    if (!box || !document.documentElement.contains(box)) {
      box = pickBox();
      boxN = box ? box.children.length : 0;
      if (!box) { boxFail++; return 0; }
      boxFail = 0;
    }
    var n = box.children.length;
    var grown = n !== boxN;
    var start = grown ? Math.max(0, n - 4) : Math.max(0, n - 2);
    for (var i = start; i < n; i++) {
      var c = box.children[i];
      if (c) send(rowText(c));
    }
    boxN = n;
    return n;
  }

  /* ---------- 实时人数 / 累计场观：按 class 关键字预筛，不再全页遍历 ---------- */
  function parseCount(s){
    s = (s || '').replace(/[\s,，]/g, '').trim();
    var m = s.match(/([\d.]+)\s*([万wW亿]?)/);
    if (!m) return null;
    var n = parseFloat(m[1]);
    if (isNaN(n)) return null;
    var u = m[2] || '';
    if (u === '万' || u === 'w' || u === 'W') n *= 10000;
    else if (u === '亿' || u === 'y' || u === 'Y') n *= 100000000;
    return Math.round(n);
  }
  var STAT_SEL = '[class*="count"],[class*="viewer"],[class*="audience"],[class*="online"],' +
                 '[class*="watch"],[class*="people"],[class*="popular"]';
  function findStats(){
    var online = null, total = null;
    var ns;
    try { ns = document.querySelectorAll(STAT_SEL); } catch(e) { ns = []; }
    for (var i = 0; i < ns.length && i < 150; i++) {
      var e = ns[i];
      if (e.children && e.children.length > 2) continue;
      var txt = (e.textContent || '').replace(/[\s,，]/g, '').trim();
      if (!txt || txt.length > 12) continue;
      var cls = ((e.className && e.className.toString) ? e.className.toString() : '') + ' ' + (e.id || '');
      var low = cls.toLowerCase();
      var v = parseCount(txt);
      if (v == null) continue;
      if (online == null && /online|viewer|audience|live_count|livecount|onlinecount|watch_count|人气|在线/.test(low)) online = v;
      else if (total == null && /total|view_count|play_count|watch_total|累计|场观|总观看/.test(low)) total = v;
      if (online != null && total != null) break;
    }
    return [online, total];
  }

  /* ---------- 页面体检：注入 3 秒后回一句人话，回答「为什么抓不到」 ---------- */
  setTimeout(function(){
    try {
      var body = document.body ? (document.body.textContent || '') : '';
      var needLogin = /登录后(参与|查看|观看|加入|评论)|立即登录|扫码登录|打开抖音App|下载抖音App|去抖音App/.test(body.slice(0, 2500));
      var cnt = 0;
      try { cnt = document.querySelectorAll(SEL).length; } catch(e) {}
      /*
       * 只在「有问题」时上报：评论项 0 个、疑似未登录、或者找得到评论项却一条也没发出去。
       * 正常抓到弹幕的页面保持沉默 —— 上报会写进内置浏览器的弹幕面板，正常时不该刷屏。
       */
      if (cnt === 0 || needLogin || sentN === 0) {
        var vis = (document.visibilityState || '?') + (document.hidden ? '/隐藏' : '/可见');
        window.AIBozhuJsb.onDiag('页面体检｜评论项 ' + cnt + '｜' + (needLogin ? '疑似未登录（网页版看不到弹幕）' : '无登录墙') +
          '｜已发 ' + sentN + ' 条｜正文 ' + body.length + ' 字｜' + vis + '｜' + ((document.title || '').slice(0, 24)));
      }
    } catch(e) {}
  }, 3000);

  /* ---------- 主循环：2.5 秒一轮，纯选择器查询，开销恒定 ---------- */
  var tickN = 0;
  function loop(){
    window.__abzTick = Date.now();
    tickN++;
    var cnt = 0;
    try { cnt = collectSel(); } catch(e) {}
    if (cnt === 0) { try { collectBox(); } catch(e) {} }
    if (tickN % 2 === 0) {
      try {
        var s = findStats();
        window.AIBozhuJsb.onStats(s[0] == null ? '' : ('' + s[0]), s[1] == null ? '' : ('' + s[1]));
      } catch(e) {}
    }
    try { window.AIBozhuJsb.onDanmuPing(tickN); } catch(e) {}
  }
  try {
    window.__abzOb = new MutationObserver(function(){
      /* DOM 新增就立刻补一轮：MutationObserver 不受后台 tab 定时器节流影响，
         万一 setInterval 被系统降频，这里还能把新弹幕送出去 */
      if (!window.__abzDirty) {
        window.__abzDirty = true;
        setTimeout(function(){ window.__abzDirty = false; try { collectSel(); } catch(e) {} }, 300);
      }
    });
    var root = document.body || document.documentElement;
    if (root) window.__abzOb.observe(root, {childList: true, subtree: true});
  } catch(e) {}
  window.__abzTimer = setInterval(loop, 2500);
  setTimeout(loop, 200);
})();
""".trimIndent()

    /**
     * 诊断脚本：不装任何循环，只统计聊天区容器的命中数，
     * 连同正文长度、登录墙、可见性、标题和地址通过 onDiag 无条件回报一次。
     */
    val DIAG: String = """
(function(){
  try {
    var n = 0, sample = '';
    var sel = ['[data-e2e="comment-item"]','[data-e2e="chatroom-item"]','div[data-e2e="comment-list"]','.webcast-chatroom___items','.webcast-chatroom__items','[class*="chatroom"]','[class*="comment"]','[class*="barrage"]'];
    for (var i = 0; i < sel.length; i++) {
      var q = document.querySelectorAll(sel[i]);
      if (q.length > 0 && !sample) sample = sel[i] + ' x' + q.length;
      n += q.length;
    }
    var body = (document.body && document.body.textContent) ? document.body.textContent : '';
    var title = (document.title || '').slice(0, 40);
    var needLogin = /登录后(参与|查看|观看|加入|评论)|立即登录|扫码登录|打开抖音App|下载抖音App|去抖音App/.test(body.slice(0, 2500));
    var vis = (document.visibilityState || '?') + (document.hidden ? '/隐藏' : '/可见');
    var url = (location.href || '').slice(0, 60);
    window.AIBozhuJsb.onDiag('容器 ' + n + ' | ' + (sample || '未命中直播聊天区') + ' | 正文 ' + body.length + ' 字' +
      ' | ' + (needLogin ? '疑似未登录' : '无登录墙') + ' | ' + vis + ' | 标题 ' + title + ' | ' + url);
  } catch(e) {
    try { window.AIBozhuJsb.onDiag('诊断脚本异常: ' + e); } catch(e2) {}
  }
})();
""".trimIndent()

    /**
     * 显示画面（__abzMute = false）：停掉静音守护轮询，
     * 视频静音（muted = true + volume = 0）并继续播放。
     */
    val MEDIA_SHOW: String = """
(function(){
  window.__abzMute = false;
  if (window.__abzMuteTimer) { clearInterval(window.__abzMuteTimer); window.__abzMuteTimer = null; }
  var vs = document.querySelectorAll('video');
  for (var i = 0; i < vs.length; i++) {
    try { vs[i].muted = true; vs[i].volume = 0; vs[i].play(); } catch(e) {}
  }
})();
""".trimIndent()

    /**
     * 正常出声：视频/音频取消静音、音量拉满，暂停的继续播放。
     *
     * 先停掉静音守护轮询，否则它会把声音又静音回去。
     */
    val MEDIA_LIVE: String = """
(function(){
  window.__abzMute = false;
  if (window.__abzMuteTimer) { clearInterval(window.__abzMuteTimer); window.__abzMuteTimer = null; }
  var vs = document.querySelectorAll('video, audio');
  for (var i = 0; i < vs.length; i++) {
    try { vs[i].muted = false; vs[i].volume = 1; if (vs[i].paused) vs[i].play(); } catch(e) {}
  }
})();
""".trimIndent()

    /**
     * 静音但不暂停（__abzMute = true）：视频/音频一律静音，继续播放。
     *
     * 静音靠「属性 + 轮询 + 捕获阶段拦 play」三层:
     *   · setAttribute('muted') 写静音属性;
     *   · 每 1.2 秒轮询重写 el.muted / el.volume;
     *   · MutationObserver 和捕获阶段的 play 监听:重建或被重新播放的元素立刻再静音。
     */
    val MEDIA_MUTE: String get() = mediaScript(false)

    /**
     * Builds the mute script by interpolating pause as the JavaScript literal true or false into
     * DO_PAUSE, which is also copied to window.__abzPause. Each injection replaces the 1.2-second
     * sweep timer. The MutationObserver and the capture-phase play listener are installed only
     * once per page, guarded by __abzMuteOb and __abzPlayHooked, so they read the window flags
     * rather than DO_PAUSE. For example, after MEDIA_OFF and then MEDIA_MUTE, __abzPause is false,
     * so a later play event is muted but not paused. Capture on document is needed because media
     * play events don't bubble. The final sweep() mutes at once instead of waiting for the first
     * tick.
     */
    private fun mediaScript(pause: Boolean): String = """
(function(){
  window.__abzMute = true;
  var DO_PAUSE = ${pause};
  window.__abzPause = DO_PAUSE;

  function shush(v){
    try {
      v.muted = true;
      v.volume = 0;
      if (v.setAttribute) v.setAttribute('muted', '');
    } catch(e) {}
  }

  function sweep(){
    var vs = document.querySelectorAll('video, audio');
    for (var i = 0; i < vs.length; i++) {
      shush(vs[i]);
      if (DO_PAUSE) { try { if (!vs[i].paused) vs[i].pause(); } catch(e) {} }
    }
  }

  if (window.__abzMuteTimer) { clearInterval(window.__abzMuteTimer); }
  window.__abzMuteTimer = setInterval(function(){ if (window.__abzMute) sweep(); }, 1200);

  // 切清晰度 / 换流时 video 元素会被重建，新元素默认带声音自动播，这里补一刀
  if (!window.__abzMuteOb) {
    try {
      window.__abzMuteOb = new MutationObserver(function(){
        if (!window.__abzMute) return;
        var vs = document.querySelectorAll('video, audio');
        for (var i = 0; i < vs.length; i++) shush(vs[i]);
      });
      window.__abzMuteOb.observe(document.documentElement || document.body, { childList: true, subtree: true });
    } catch(e) {}
  }

  // 捕获阶段拦 play：平台自己调 play() 也按不住声音；暂停与否按最近一次注入的脚本
  if (!window.__abzPlayHooked) {
    window.__abzPlayHooked = true;
    document.addEventListener('play', function(ev){
      if (!window.__abzMute) return;
      shush(ev.target);
      if (window.__abzPause) { try { ev.target.pause(); } catch(e) {} }
    }, true);
  }

  sweep();
})();
""".trimIndent()

    /**
     * 静音并暂停（__abzMute = true）：视频/音频全部静音，正在播放的一律暂停。
     */
    val MEDIA_OFF: String get() = mediaScript(true)
}
