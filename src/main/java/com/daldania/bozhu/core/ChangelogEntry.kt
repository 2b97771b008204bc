package com.daldania.bozhu.core

/** 变更日志条目：版本号、日期、说明。 */
data class ChangelogEntry(val version: String, val date: String, val note: String)
