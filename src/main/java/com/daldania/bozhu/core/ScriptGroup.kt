package com.daldania.bozhu.core

/** 话术分组 */
data class ScriptGroup(
    val id: Int,
    val name: String,
    val category: String,
    val productId: Int,
    val priority: Int,
)
