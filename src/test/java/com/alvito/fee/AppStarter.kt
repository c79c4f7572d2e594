package com.alvito.fee

import android.os.Looper
import androidx.work.WorkManager
import com.alvito.fee.notify.CampusCheckWorker
import com.alvito.fee.notify.FeeCheckWorker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): Robolectric is the host. Starts the backend replacement, points the app's
 * backend setting at it, creates the real App and MainActivity and prints what they show.
 */
@RunWith(RobolectricTestRunner::class)
class AppStarter {
    @Test
    fun start() {
        Portal.pointApp()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val home = "http://127.0.0.1:${act.localPort}"
        println("backend replacement: ${Portal.base}; LocalServer: $home")
        println("page: " + Portal.get("$home/").second.substringAfter("<title>").substringBefore("</title>"))
        println("/api/overview: " + Portal.get("$home/api/overview", Backend(act).sessionCookie).second)
        for (name in listOf(FeeCheckWorker.NAME, CampusCheckWorker.NAME))
            println("worker $name: " + WorkManager.getInstance(act).getWorkInfosForUniqueWork(name).get().map { it.state })
    }
}
