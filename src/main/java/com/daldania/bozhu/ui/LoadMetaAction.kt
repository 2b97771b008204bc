/*
 * Wraps SceneActivity.loadMeta as a no-argument function value.
 */
package com.daldania.bozhu.ui

class LoadMetaAction(private val activity: SceneActivity) : () -> Unit {
    override fun invoke() {
        activity.loadMeta()
    }
}
