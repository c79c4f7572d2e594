package com.alvito.fee.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun feeUnderRuleRemindsAndOverItDoesNot() {
        val rule = FeeRule("electricity", true, 10.0, 3.0)
        assertNotNull(FeeRules.hit("electricity", "电费", "度", 5.0, listOf(1.0), rule))
        assertNull(FeeRules.hit("electricity", "电费", "度", 50.0, listOf(1.0), rule))
        assertNotNull(FeeRules.hit("electricity", "电费", "度", 12.0, listOf(6.0, 6.0), rule))
        assertNull(FeeRules.hit("electricity", "电费", "度", 5.0, listOf(1.0), rule.copy(on = false)))
    }

    @Test
    fun overviewParsesFeesAndSeesLogin() {
        val body = """{"bindings":{"fee":{"snapshot":{"items":[{"key":"electricity","label":"电费","unit":"度","value":4.5,"week":[1,2]}]}}}}"""
        val fees = Overview.parseFees(body)
        assertEquals(1, fees.size)
        assertEquals(4.5, fees[0].value!!, 0.0)
        assertEquals(listOf(1.0, 2.0), fees[0].week)
        assertTrue(Overview.needLogin("""{"needLogin":true}"""))
        assertFalse(Overview.needLogin(body))
    }

    @Test
    fun updatePromptsOnlyForNewerUnignoredAndForcedCannotBeIgnored() {
        assertTrue(UpdateFlow.shouldPrompt(78, 0, false))
        assertFalse(UpdateFlow.shouldPrompt(78, 78, false))
        assertTrue(UpdateFlow.shouldPrompt(78, 78, true))
        assertFalse(UpdateFlow.canIgnore(true))
        assertEquals(UpdateFlow.Resume.CONTINUE, UpdateFlow.resume(UpdateFlow.Stage.WAIT_PERM, true))
        assertEquals(UpdateFlow.Resume.NOTHING, UpdateFlow.resume(UpdateFlow.Stage.IDLE, true))
        assertEquals(listOf("a", "b"), UpdateNotes.parse("a\n\n b "))
    }

    @Test
    fun urlMapServesAssetsProxiesApiAndRefusesEscapes() {
        assertEquals(Route.Asset("index.html"), UrlMap.resolve("/"))
        assertEquals(Route.Proxy, UrlMap.resolve("/api/overview?x=1"))
        assertTrue(UrlMap.resolve("/../secret") is Route.Deny)
        assertEquals("GET", HttpParse.parseRequestLine("GET / HTTP/1.1")?.method)
        assertNull(HttpParse.parseRequestLine("garbage"))
    }
}
