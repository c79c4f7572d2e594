package com.alvito.fee.notify

import android.app.NotificationManager
import com.alvito.fee.Backend
import com.alvito.fee.Portal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeeCheckTest {
    @Test
    fun lowFeePostsOnceADayWithItsIslandAndNeedLoginPostsNothing() {
        val app = Portal.ctx()
        val nm = Portal.notifications()
        Portal.pointApp()
        val store = AlertStore(app)
        store.payloadJson = """{"rules":{"electricity":{"on":true,"min":50},"cold_water":{"on":true,"min":1}}}"""

        Portal.runWork(FeeCheckWorker::class.java)
        Portal.runWork(FeeCheckWorker::class.java)
        // One fee notification for the day, and the fee's island beside it.
        val posted = nm.allNotifications.associate { it.channelId to it.extras.getString("android.title") }
        assertEquals(2, nm.allNotifications.size)
        assertEquals("电费余额不足", posted["fee_6"])
        assertTrue(posted.containsKey("island"))

        store.clearFeeNotified()
        app.getSystemService(NotificationManager::class.java).cancelAll()
        Backend(app).sessionCookie = "zcst_sid=expired"
        Portal.runWork(FeeCheckWorker::class.java)
        assertEquals(0, nm.allNotifications.size)
    }
}
