/*
 * Sorts map entries by their Long value, largest first, by swapping the arguments to
 * compareValues.
 */
package com.daldania.bozhu.brain

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class DescendingSeenAt : Comparator<MutableMap.MutableEntry<*, Long>> {
    override fun compare(
        a: MutableMap.MutableEntry<*, Long>,
        b: MutableMap.MutableEntry<*, Long>,
    ) = compareValues(b.value, a.value)
}
