package com.daldania.bozhu.net

/** 体检结果:score=综合分,其余为细分项;verdict 为结论,detail 为说明。 */
data class CheckResult(
    val score: Int, val latencyMs: Int, val gainDb: Int, val noiseDb: Int,
    val echoTailMs: Int, val verdict: String, val detail: String
)
