/*
 * Maps text to an audio file in insertion order (accessOrder false), so reading an entry never
 * saves it from eviction.
 */
package com.daldania.bozhu.brain

import java.io.File
import java.util.LinkedHashMap

/** 预取缓存：超 24 条淘汰最老的。 */
internal class PrefetchCache : LinkedHashMap<String, File>(16, 0.75f, false) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, File>?) = size > 24
}
