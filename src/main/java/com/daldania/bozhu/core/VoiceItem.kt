package com.daldania.bozhu.core

/** 一个可选音色:code=代号,name=显示名,tip=说明,hot=是否推荐。 */
data class VoiceItem(
    val code: String, val name: String, val tip: String, val hot: Boolean,
    val hourlyText: String = "", val tier: String = "free", val surcharge: String = ""
) {
    /** 是否付费音色:显式标记 paid,或带加价,任一成立即按付费算。 */
    val isPaid: Boolean get() = tier == "paid" || surcharge.isNotEmpty()
}
