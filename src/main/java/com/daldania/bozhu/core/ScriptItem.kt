package com.daldania.bozhu.core

/** 分组里的一条公屏话术 */
data class ScriptItem(
    val id: Int,
    val groupId: Int,
    val content: String,
    val weight: Int,
)
