package com.alvito.fee

import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchServesPageAndProxiesOverview() {
        Portal.pointApp()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = screen.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(act.localPort > 0)
        val (code, page) = Portal.get("http://127.0.0.1:${act.localPort}/")
        assertEquals(200, code)
        assertTrue(page.contains("ZcstNative"))
        val (_, overview) = Portal.get("http://127.0.0.1:${act.localPort}/api/overview", Backend(act).sessionCookie)
        assertTrue(overview, overview.contains("electricity"))
        val works = WorkManager.getInstance(act).getWorkInfosForUniqueWork(com.alvito.fee.notify.FeeCheckWorker.NAME).get()
        assertTrue(works.isNotEmpty())
        screen.pause().stop().destroy()
    }
}
