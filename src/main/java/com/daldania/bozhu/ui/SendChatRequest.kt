/*
 * Passes one chat turn straight to Api.sceneChat; unlike the opening request, the caller supplies
 * the text, history, tp, phase and round.
 */
package com.daldania.bozhu.ui

import com.daldania.bozhu.net.Api

import org.json.JSONArray
import org.json.JSONObject

internal fun sendChatRequest(
    base: String,
    token: String,
    t: String,
    s: String,
    text: String,
    hist: JSONArray,
    qs: JSONArray,
    f: JSONObject,
    ns: JSONArray,
    tp: String,
    ph: String,
    rd: Int,
): JSONObject = Api.sceneChat(base, token, t, s, text, hist, qs, f, ns, tp, ph, rd)
