/*
 * Covers Updater's pure helpers first: building the apk URL from a base and an UpdateInfo,
 * comparing version codes, and round-tripping changelog history through JSON. Then it tests the
 * network calls against a StubServer that is started for one test and stopped in finally.
 */
package com.daldania.bozhu.core

import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.StubServer

class UpdaterTest {
    /**
     * Builds an UpdateInfo with version code 184 unless another is given. The hasUpdate cases show
     * that 184 counts as newer and 183 does not, so the running build's code is 183.
     */
    private fun info(apk: String, code: Int = 184) = UpdateInfo("0.3.0", code, apk, "", "", false)

    /** 裸文件名进 apk/，带斜杠的按站内路径，完整 http 原样；只有更大的 versionCode 才算更新。 */
    @Test fun apkUrlAndHasUpdate() {
        assertEquals("http://h/apk/bozhu.apk", Updater.apkUrl("http://h/", info("bozhu.apk")))
        // A base without a trailing slash still joins correctly with a path that starts with a
        // slash.
        assertEquals("http://h/apk/oem/x.apk", Updater.apkUrl("http://h", info("/apk/oem/x.apk")))
        assertEquals("https://cdn/x.apk", Updater.apkUrl("http://h/", info(" https://cdn/x.apk ")))
        assertTrue(Updater.hasUpdate(info("a", 184)))
        assertFalse(Updater.hasUpdate(info("a", 183)))
        assertFalse(Updater.hasUpdate(null))
    }

    @Test fun historyJsonRoundTrip() {
        val list = listOf(ChangelogEntry("0.3.0", "2024-05-01", "新增\"自检\""), ChangelogEntry("0.2.9", "", "修复"))
        assertEquals(list, Updater.historyFromJson(Updater.historyToJson(list)))
        // Items that are not objects are skipped, and missing fields become empty strings.
        assertEquals(listOf(ChangelogEntry("1", "", "")), Updater.historyFromJson("""[1,{"version":"1"}]"""))
        assertTrue(Updater.historyFromJson(null).isEmpty())
        // Null input and unparsable input both give an empty list rather than throwing.
        assertTrue(Updater.historyFromJson("not json").isEmpty())
    }

    /** fetchLatest / fetchChangelog parse what the stand-in serves, and the apk it names is there. */
    @Test fun fetchLatestAndChangelogFromServer() {
        val server = StubServer().start()
        try {
            val info = runBlocking { Updater.fetchLatest(server.baseUrl) }!!
            assertEquals(server.versionCode, info.versionCode)
            assertEquals(3, info.history.size)
            val list = runBlocking { Updater.fetchChangelog(server.baseUrl) }!!
            assertEquals(info.version, list.first().version)
            // Downloads through Updater.client itself, so the apk URL built from the fetched info
            // is checked end to end. The content length must equal the size of StubServer.APK.
            Updater.client.newCall(Request.Builder().url(Updater.apkUrl(server.baseUrl, info)).build()).execute().use {
                assertEquals(StubServer.APK.size.toLong(), it.body!!.contentLength())
            }
        } finally { server.stop() }
    }
}
