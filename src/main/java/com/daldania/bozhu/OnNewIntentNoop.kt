/*
 * Singleton no-argument callback whose invocation does nothing and returns Unit.
 */
package com.daldania.bozhu

/** onNewIntent 里的空回调，什么也不做。 */
internal object OnNewIntentNoop : () -> Unit {
    override fun invoke() = Unit
}
