/*
 * Function object that joins a string pair into a first:second signature.
 */
package com.daldania.bozhu.brain

import kotlin.Pair

internal object SceneSig : (Pair<String, String>) -> CharSequence {
    override fun invoke(p: Pair<String, String>) = "${p.first}:${p.second}"
}
