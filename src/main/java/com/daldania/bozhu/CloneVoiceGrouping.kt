/*
 * Groups clone voices by name so Kotlin grouping operations such as eachCount or fold can run over
 * the source.
 */
package com.daldania.bozhu

import kotlin.collections.Grouping

class CloneVoiceGrouping(
    private val source: Iterable<MainActivity.CloneVoice>
) : Grouping<MainActivity.CloneVoice, String> {

    override fun sourceIterator(): Iterator<MainActivity.CloneVoice> {
        return source.iterator()
    }

    /**
     * Voices with equal names fall into one group.
     */
    override fun keyOf(element: MainActivity.CloneVoice): String {
        return element.name
    }

}
