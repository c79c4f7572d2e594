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

    @Test
    fun campusFlowSkipsBrokenEntriesAndForgetsIdsThatLeaveTheList() {
        assertNull(CampusNotifyFlow.parse("""{"needLogin":true}"""))
        assertNull(CampusNotifyFlow.parse("not json"))
        val items = CampusNotifyFlow.parse("""{"items":[{"id":"b","kind":"signin.start","activityId":"7"},{"kind":"signin.start"},
            {"id":"c","kind":"signup.approved"}]}""")!!
        assertEquals(listOf("b", "c"), items.map { it.id })
        val plan = CampusNotifyFlow.plan(items, setOf("a"), firstRun = false)
        assertEquals(listOf("b"), plan.post.map { it.id })
        assertEquals(setOf("b", "c"), plan.seen)
        assertEquals("", CampusNotifyFlow.pathFor("signin.start", ""))
    }

    @Test
    fun alertConfigDropsBadEventsAndMergeKeepsOldGroupsWhenNewSideIsEmpty() {
        val p = AlertConfig.parse("""{"events":[{"at":5,"title":"课","channel":"nope","path":"#a//b"},{"at":0,"title":"x"},{"at":9,"title":" "}],
            "rules":{"electricity":{"on":true,"min":"NaN"},"gas":{"on":true}}}""")
        assertEquals(1, p.events.size)
        assertEquals(AlertConfig.CH_SYSTEM, p.events[0].channel)
        assertEquals("", p.events[0].path)
        assertEquals(setOf("electricity"), p.rules.keys)
        assertEquals(0.0, p.rules.getValue("electricity").min, 0.0)
        assertEquals(PushPayload.EMPTY, AlertConfig.parse("{broken"))

        val stored = AlertConfig.serialize(AlertConfig.parse("""{"events":[{"at":5,"title":"课"},{"at":6,"title":"活动","channel":"campus"}]}"""))
        val merged = AlertConfig.merge(stored, AlertConfig.parse("""{"course":true,"events":[]}"""))
        assertEquals(listOf("课", "活动"), merged.events.map { it.title })
        assertFalse(merged.course)
        val fresh = AlertConfig.merge(stored, AlertConfig.parse("""{"events":[{"at":7,"title":"新课"}]}"""))
        assertEquals(listOf("新课", "活动"), fresh.events.map { it.title })
    }

    @Test
    fun updateMetaNeedsCodeAndUrlResolvesRelativeUrlsAndChecksHash() {
        assertNull(UpdateMeta.parse("""{"versionCode":0,"url":"a.apk"}"""))
        assertNull(UpdateMeta.parse("""{"versionCode":78}"""))
        val info = UpdateMeta.parse("""{"versionCode":78,"url":"/d/a.apk","sha256":"AB","channel":"BETA"}""")!!
        assertEquals("ab", info.sha256)
        assertEquals("beta", info.channel)
        assertEquals("http://h:1/d/a.apk", UpdateMeta.resolveUrl("http://h:1", info.url))
        assertEquals("https://x/a.apk", UpdateMeta.resolveUrl("http://h:1", "https://x/a.apk"))
        assertEquals("http://h:1/d/a.apk", UpdateMeta.resolveUrl("http://h:1/", info.url))
        assertEquals("http://h:1/api/update/latest", UpdateMeta.manifestUrl("http://h:1/"))
        assertEquals("1.5", UpdateMeta.humanSize(1_572_864))
        val empty = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"
        assertNull(UpdateMeta.verify(ByteArray(0), empty.uppercase()))
        assertNotNull(UpdateMeta.verify(byteArrayOf(1), empty))
        assertNull(UpdateMeta.verify(byteArrayOf(1), ""))
    }
}
