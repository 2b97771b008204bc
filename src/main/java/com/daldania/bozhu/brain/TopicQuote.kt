package com.daldania.bozhu.brain

// 话题名用「」括起来
internal fun topicQuote(topic: String): CharSequence = "「$topic」"
