/*
 * Describes an available app update, whose changelog history defaults to empty.
 */
package com.daldania.bozhu.core

data class UpdateInfo(
    val version: String,
    val versionCode: Int,
    val apkPath: String,
    val note: String,
    val size: String,
    val force: Boolean,
    val history: List<ChangelogEntry> = emptyList(),
)
