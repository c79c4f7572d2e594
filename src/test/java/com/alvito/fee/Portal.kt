package com.alvito.fee

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNotificationManager
import portal.PortalBackend
import java.net.HttpURLConnection
import java.net.URL

/** Test helper: the backend replacement on a free port, with the app's backend setting pointed at it. */
object Portal {
    val backend: PortalBackend by lazy { PortalBackend(0) }
    val base get() = "http://127.0.0.1:" + backend.port()

    fun ctx(): Context = RuntimeEnvironment.getApplication()

    /** Lets the app post notifications and returns the manager that holds what it posts. */
    fun notifications(): ShadowNotificationManager {
        val app = ctx() as Application
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return shadowOf(app.getSystemService(NotificationManager::class.java))
    }

    /** Points the app at the replacement; with [login] the stored session holds a valid sid. */
    fun pointApp(login: Boolean = true) {
        val b = Backend(ctx())
        b.baseUrl = base
        b.sessionCookie = if (login) signIn() else ""
    }

    /** Signs in as the page's login form does, at [at]; returns the session cookie handed back. */
    fun signIn(at: String = base): String {
        val c = URL("$at/api/auth/login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.close()
        return c.getHeaderField("Set-Cookie").substringBefore(';').also { c.disconnect() }
    }

    fun get(url: String, cookie: String = ""): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        if (cookie.isNotEmpty()) c.setRequestProperty("Cookie", cookie)
        val code = c.responseCode
        val body = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        return code to body
    }

    /** Runs one worker through the app's WorkManager and waits until it ends. */
    fun runWork(cls: Class<out ListenableWorker>): WorkInfo.State {
        val request = OneTimeWorkRequest.Builder(cls).build()
        // WorkManager's singleton outlives each test's application; start it afresh for this one.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        val wm = WorkManager.getInstance(ctx())
        wm.enqueue(request)
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = wm.getWorkInfoById(request.id).get()?.state
            if (state != null && state.isFinished) return state
            Thread.sleep(25)
        }
        error("worker did not finish")
    }
}
