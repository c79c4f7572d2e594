package com.alvito.fee.core

import com.alvito.fee.Backend
import com.alvito.fee.Portal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalServerTest {
    @Test
    fun servesAssetsProxiesKeepsSessionRefusesEscapesAndLogsOut() {
        Portal.pointApp(login = false)
        val backend = Backend(Portal.ctx())
        val server = LocalServer(Portal.ctx().assets, { backend }, 0)
        assertTrue(server.start())
        val local = "http://127.0.0.1:${server.boundPort}"
        try {
            assertEquals(200, Portal.get("$local/index.html").first)
            assertEquals(404, Portal.get("$local/%2e%2e/secret").first)
            assertEquals(404, Portal.get("$local/missing.js").first)
            assertTrue(Portal.get("$local/api/overview").second.contains("needLogin"))

            val sid = Portal.signIn(local)
            assertTrue(sid, sid.startsWith("zcst_sid="))
            assertTrue(Portal.get("$local/api/overview", sid).second.contains("electricity"))
            assertEquals(sid, backend.sessionCookie)
            assertEquals(200, Portal.get("$local/api/auth/logout", sid).first)
            assertEquals("", backend.sessionCookie)

            backend.baseUrl = "http://127.0.0.1:1"
            assertEquals(502, Portal.get("$local/api/overview").first)
        } finally {
            server.stop()
        }
    }
}
