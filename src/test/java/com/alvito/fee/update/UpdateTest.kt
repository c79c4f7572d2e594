package com.alvito.fee.update

import android.content.Intent
import android.os.Looper
import com.alvito.fee.Portal
import com.alvito.fee.core.UpdateInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /** Waits for the manager's background task to post its answer to the main thread. */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        var out: Any? = NONE
        start { out = it }
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            @Suppress("UNCHECKED_CAST")
            if (out !== NONE) return out as T
            Thread.sleep(25)
        }
        error("no answer")
    }

    private fun fetch(info: UpdateInfo): Pair<File?, String?> =
        await { done -> UpdateManager.download(Portal.ctx(), Portal.base, info, {}) { f, e -> done(f to e) } }

    @Test
    fun checkFindsNewerVersionDownloadsVerifiedPackageAndHandsItToInstaller() {
        Portal.pointApp()
        val ctx = Portal.ctx()
        val found = await<CheckResult> { UpdateManager.check(ctx, Portal.base, it) }
        val info = (found as CheckResult.Newer).info
        assertEquals(78, info.versionCode)
        assertTrue(UpdateManager.lastCheckedAt(ctx) > 0)

        val (bad, why) = fetch(info.copy(sha256 = "0".repeat(64)))
        assertNull(bad)
        assertTrue(why!!.isNotBlank())

        val (file, error) = fetch(info)
        assertNull(error)
        assertTrue(file!!.readBytes().contentEquals(Portal.backend.apk))

        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        assertNull(UpdateManager.install(ctx, file))
        val started = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
    }

    private companion object { val NONE = Any() }
}
