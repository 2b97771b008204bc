package com.daldania.bozhu.core

/** 一组分类语音 */
data class VoiceGroup(val title: String, val items: List<VoiceItem>)
