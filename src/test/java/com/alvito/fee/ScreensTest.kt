package com.alvito.fee

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.alvito.fee.ui.CameraStandIn
import com.alvito.fee.ui.ScannerActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The local server binds one fixed port, so each test's main screen is closed after it. */
    private var mainScreen: ActivityController<MainActivity>? = null

    private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { mainScreen = it }

    @After
    fun closeMain() { mainScreen?.destroy() }

    private fun bridgeOf(main: MainActivity): NativeBridge =
        shadowOf(main.findViewById<WebView>(R.id.web)).getJavascriptInterface("ZcstNative") as NativeBridge

    @Test
    fun settingsSaveReloadsMainAndBadAddressIsRefused() {
        Portal.pointApp()
        val main = openMain()
        idle()
        val web = main.get().findViewById<WebView>(R.id.web)
        val set = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val input = set.findViewById<EditText>(R.id.backend_input)
        val help = set.findViewById<TextView>(R.id.backend_help)
        for ((raw, why) in listOf("" to "缺少主机名", "http://a.com/x" to "不要带路径（只填到域名或端口）")) {
            input.setText(raw)
            set.findViewById<Button>(R.id.backend_save).performClick()
            assertEquals(set.getString(R.string.set_backend_bad, why), help.text.toString())
            assertEquals(Portal.base, Backend(set).baseUrl)
        }
        input.setText("http://localhost:9")
        set.findViewById<Button>(R.id.backend_save).performClick()
        assertEquals("http://localhost:9", Backend(set).baseUrl)
        web.loadUrl("about:blank")
        main.pause().resume()
        assertEquals(Const.homeUrl(main.get().localPort), shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun scanReturnsQrTextToPageAndRefusalReturnsReason() {
        val app = Portal.ctx() as android.app.Application
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val png = File.createTempFile("scan", ".png")
        val bits = QRCodeWriter().encode("ROOM:A-305", BarcodeFormat.QR_CODE, 200, 200)
        val img = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 200) for (x in 0 until 200) img.setRGB(x, y, if (bits[x, y]) 0 else 0xFFFFFF)
        ImageIO.write(img, "png", png)
        app.getSharedPreferences(Const.PREFS, Context.MODE_PRIVATE).edit()
            .putString(CameraStandIn.KEY_IMAGE, png.path).commit()
        val main = openMain().get()
        val web = main.findViewById<WebView>(R.id.web)

        fun scanOnce(): String {
            assertTrue(bridgeOf(main).scan())
            idle()
            val started = shadowOf(main).nextStartedActivityForResult
            val scanner = Robolectric.buildActivity(ScannerActivity::class.java, started.intent).setup().get()
            val perm = shadowOf(scanner).lastRequestedPermission
            if (perm != null) scanner.onRequestPermissionsResult(perm.requestCode, perm.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            idle()
            assertTrue(scanner.isFinishing)
            shadowOf(main).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
            return shadowOf(web).lastEvaluatedJavascript
        }

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        assertTrue(scanOnce().endsWith("__zcstScanResult('',\"permission\");"))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(scanOnce().endsWith("__zcstScanResult(\"ROOM:A-305\",'');"))
    }

    @Test
    fun infoReportsIslandAndBatteryDiagnostics() {
        val main = openMain().get()
        val info = JSONObject(bridgeOf(main).info())
        val diag = info.getJSONObject("islandDiag")
        for (k in listOf("verdict", "reason", "osLabel", "apiPresent")) assertTrue(k, diag.has(k))
        for (k in listOf("islandSupported", "islandCanPost", "batteryExempt", "oemRom")) assertTrue(k, info.has(k))
        assertTrue(JSONObject(bridgeOf(main).diagnostics()).has("next"))
    }
}
