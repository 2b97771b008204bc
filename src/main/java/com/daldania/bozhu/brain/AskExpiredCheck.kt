/*
 * Predicate: an ask has expired once more than ASK_TTL_MS has elapsed since its at.
 */
package com.daldania.bozhu.brain

internal class AskExpiredCheck(
    private val now: Long, private val brain: Brain,
) : (Brain.RecentAsk) -> Boolean {
    override fun invoke(ask: Brain.RecentAsk) = now - ask.at > brain.ASK_TTL_MS
}
