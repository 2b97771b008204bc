package com.daldania.bozhu.brain

// 话题名用「」括起来
internal fun TopicQuote(it: String): CharSequence = "「$it」"
