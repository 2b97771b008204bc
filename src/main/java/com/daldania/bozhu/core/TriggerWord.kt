package com.daldania.bozhu.core

/** 触发词 → 分组，带冷却时间 */
data class TriggerWord(
    val word: String,
    val groupId: Int,
    val cooldown: Int,
)
