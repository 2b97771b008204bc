/*
 * Orders clone voices by id, largest first.
 */
package com.daldania.bozhu

import kotlin.comparisons.compareValues

/** 按 id 降序排列。 */
class CloneVoiceIdComparator : Comparator<MainActivity.CloneVoice> {
    override fun compare(
        a: MainActivity.CloneVoice,
        b: MainActivity.CloneVoice
    ): Int {
        // Swapping b and a reverses the order, so ids 5 and 9 sort as 9, 5.
        return compareValues(b.id, a.id)
    }
}
