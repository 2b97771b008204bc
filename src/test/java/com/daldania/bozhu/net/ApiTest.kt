/*
 * Runs the real Api client over HTTP against a StubServer on a loopback port, with a fresh server
 * for each test. It covers register followed by bootstrap, refusals turned into ApiException, the
 * IOException messages for bodies that are not JSON, and tts audio bytes.
 */
package com.daldania.bozhu.net

import com.daldania.bozhu.core.LiveConfig
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/** The real Api client against the stand-in server on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var server: StubServer
    private val base get() = server.baseUrl

    @Before fun up() { server = StubServer().start() }
    @After fun down() { server.stop() }

    @Test fun registerThenBootstrapWithToken() {
        // Every later call sends the token that register returns. The server's handle refuses
        // unknown tokens with 401.
        val token = Api.register(base, StubServer.USER, StubServer.PASS, "dv-test", "pixel", "0.2.82").getString("token")
        assertTrue(token.isNotEmpty())
        val cfg = LiveConfig(Api.bootstrap(base, token, 0))
        // anchorId 1 and a ready scene come from the account's bootstrap, which always includes a
        // scene_script data block and the trigger list.
        assertEquals(1, cfg.anchorId)
        assertTrue(cfg.getSceneReady())
        assertFalse(cfg.triggers.isEmpty())
    }

    @Test fun refusalBecomesApiExceptionWithServerMsg() {
        // A wrong password makes the server refuse with code 401 and a message. Api turns that
        // refusal into an ApiException that carries both.
        val e = try { Api.register(base, StubServer.USER, "wrong", "dv-test", "pixel", "0.2.82"); null } catch (e: ApiException) { e }
        assertNotNull(e)
        assertEquals(401, e!!.code)
        assertEquals("账号或密码错误", e.message)
    }

    /** Blank, HTML and other non-JSON bodies each become an IOException telling which. */
    @Test fun sendErrorPaths() {
        // A bare JDK HttpServer on an ephemeral port answers every path with status 200, so only
        // the body decides the error. The query string picks which body is sent.
        val raw = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        raw.createContext("/") { ex ->
            val b = when (ex.requestURI.query) {
                "action=blank" -> "  "
                "action=html" -> "<!DOCTYPE html><html><body>blocked</body></html>"
                else -> "Fatal error: x"
            }.toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.write(b); ex.close()
        }
        raw.start()
        val rb = "http://127.0.0.1:${raw.address.port}"
        fun msg(action: String) = try { Api.post(rb, "t", action, org.json.JSONObject()); "" } catch (e: IOException) {
            // Each bad body must surface as a plain IOException, not the ApiException used for
            // server refusals.
            assertFalse(e is ApiException); e.message.orEmpty()
        }
        try {
            // The message for a blank body points to the diag action on the same base URL.
            assertTrue(msg("blank").contains("$rb/api.php?action=diag"))
            assertTrue(msg("html").contains("防火墙"))
            // Any other text is passed through unchanged as the message.
            assertEquals("Fatal error: x", msg("other"))
        } finally { raw.stop(0) }
    }

    @Test fun ttsGivesWavBytesAndNullOn204() {
        val token = Api.register(base, StubServer.USER, StubServer.PASS, "dv-test", "pixel", "0.2.82").getString("token")
        // Voice id 0 means no clone. In ttsAudio, a voice id of 0 skips the clone training check.
        val short = Api.tts(base, token, "你好", "Cherry", 0)!!
        val long = Api.tts(base, token, "欢迎来到直播间，今天主推牛肉干", "Cherry", 0)!!
        assertEquals("RIFF", String(short, 0, 4))
        // Longer text must give more audio bytes, and both results start with the RIFF header of a
        // WAV file.
        assertTrue(long.size > short.size)
        // Empty text makes the server return no audio, which Api reports as null.
        assertNull(Api.tts(base, token, "", "Cherry", 0))
    }
}
