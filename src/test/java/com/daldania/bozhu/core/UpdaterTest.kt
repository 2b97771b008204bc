package com.daldania.bozhu.core

import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.StubServer

/** Updater reads version.json / changelog.json from the stand-in, and the apk it names is served. */
class UpdaterTest {
    @Test fun fetchLatestAndChangelogParseWhatTheServerServes() {
        val server = StubServer().start()
        try {
            val info = runBlocking { Updater.fetchLatest(server.baseUrl) }!!
            assertEquals(server.versionCode, info.versionCode)
            assertTrue(Updater.hasUpdate(info))
            assertEquals(3, info.history.size)
            val list = runBlocking { Updater.fetchChangelog(server.baseUrl) }!!
            assertEquals(info.version, list.first().version)
            Updater.client.newCall(Request.Builder().url(Updater.apkUrl(server.baseUrl, info)).build()).execute().use {
                assertEquals(StubServer.APK.size.toLong(), it.body!!.contentLength())
            }
        } finally { server.stop() }
    }
}
