package com.alvito.fee

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkInfo
import com.alvito.fee.notify.AlarmReceiver
import com.alvito.fee.notify.CourseScheduler
import com.alvito.fee.notify.MonitorService
import com.alvito.fee.notify.Notifier
import com.alvito.fee.notify.WidgetRefreshWorker
import com.alvito.fee.ui.CameraStandIn
import com.alvito.fee.ui.ScannerActivity
import com.alvito.fee.widget.FeeWidget
import com.alvito.fee.widget.TodayWidget
import com.alvito.fee.widget.WidgetData
import com.alvito.fee.widget.WidgetStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Robolectric.buildService
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The local server binds one fixed port, so each test's main screen is closed after it. */
    private var mainScreen: ActivityController<MainActivity>? = null

    private fun openMain(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { mainScreen = it }

    @After
    fun closeMain() { mainScreen?.pause()?.stop()?.destroy() }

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

    @Test
    fun syncedCourseAlertArmsAlarmThatPostsWhenFired() {
        val app = Portal.ctx()
        val nm = Portal.notifications()
        val main = openMain().get()
        val at = System.currentTimeMillis() + 600_000
        val reply = bridgeOf(main).syncAlerts("""{"events":[{"at":$at,"title":"高等数学","body":"A-305","channel":"course","key":"m1","path":"#course"}]}""")
        assertEquals(1, JSONObject(reply).getInt("scheduled"))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .first { shadowOf(it.operation).savedIntent.action == CourseScheduler.ACTION_FIRE && it.triggerAtMs == at }
        AlarmReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val posted = nm.allNotifications.single { it.channelId == "course_6" }
        assertEquals("高等数学", posted.extras.getString("android.title"))
    }

    @Test
    fun courseIslandPostsWhenFiredTicksAndClearsAtEnd() {
        val app = Portal.ctx()
        val nm = Portal.notifications()
        val at = System.currentTimeMillis() + 60_000
        bridgeOf(openMain().get()).syncAlerts(
            """{"events":[{"at":$at,"title":"大学英语","body":"B-201","channel":"course","key":"e1","sid":"s1","start":$at,"end":${at + 2_700_000}}]}""")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun armed(action: String) = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }
            .filter { it.action == action && it.getStringExtra("sid") == "s1" }
        AlarmReceiver().onReceive(app, armed(CourseScheduler.ACTION_FIRE).single())
        assertEquals("B-201", nm.getNotification(Notifier.islandId("s1")).extras.getString("android.text"))
        assertEquals(1, armed(CourseScheduler.ACTION_ISLAND_TICK).size)
        AlarmReceiver().onReceive(app, armed(CourseScheduler.ACTION_ISLAND_END).single())
        assertEquals(null, nm.getNotification(Notifier.islandId("s1")))
    }

    @Test
    fun pageNotificationsKeepOnePerTitleAndCarryTheirPath() {
        val nm = Portal.notifications()
        val bridge = bridgeOf(openMain().get())
        val before = nm.allNotifications.size
        assertTrue(bridge.notifyNow("图书到期", "三本书明天到期", "campus", ""))
        assertTrue(bridge.notifyNowAt("报名通过", "活动报名已通过", "campus", "", "#signup"))
        assertFalse(bridge.notifyNowAt("  ", "空标题", "campus", "", "#signup"))
        assertEquals(before + 2, nm.allNotifications.size)
        val tap = nm.allNotifications.single { it.extras.getString("android.title") == "报名通过" }.contentIntent
        assertEquals("#signup", shadowOf(tap).savedIntent.getStringExtra(Const.EXTRA_OPEN_PATH))
    }

    @Test
    fun openPathReachesPageOnceItHasPainted() {
        val open = Intent(Portal.ctx(), MainActivity::class.java).putExtra(Const.EXTRA_OPEN_PATH, "#fee")
        val main = openMain(open).get()
        val web = shadowOf(main.findViewById<WebView>(R.id.web))
        assertFalse(web.lastEvaluatedJavascript.orEmpty().contains("__zcstOpenPath(\"#fee\")"))
        bridgeOf(main).paint()
        idle()
        assertTrue(web.lastEvaluatedJavascript.endsWith("__zcstOpenPath(\"#fee\");"))
        mainScreen!!.newIntent(Intent(open).putExtra(Const.EXTRA_OPEN_PATH, "#notice"))
        assertTrue(web.lastEvaluatedJavascript.endsWith("__zcstOpenPath(\"#notice\");"))
    }

    @Test
    fun widgetRefreshStoresAndShowsBackendFees() {
        Portal.pointApp()
        val widgets = shadowOf(AppWidgetManager.getInstance(Portal.ctx()))
        val fee = widgets.createWidget(FeeWidget::class.java, R.layout.widget_fee)
        assertEquals(WorkInfo.State.SUCCEEDED, Portal.runWork(WidgetRefreshWorker::class.java))
        val stored = WidgetStore(Portal.ctx()).feeJson
        assertTrue(stored, stored.contains("A-305") && stored.contains("42.5"))
        // As in syncWidgetRendersTodayAndFeeWidgets, the fee provider redraws its own widget here.
        widgets.getAppWidgetProviderFor(fee).onUpdate(Portal.ctx(), AppWidgetManager.getInstance(Portal.ctx()), intArrayOf(fee))
        val view = widgets.getViewFor(fee)
        assertEquals("A-305", view.findViewById<TextView>(R.id.widget_fee_room).text.toString())
        assertEquals(WidgetData.fmtBalance(42.5), view.findViewById<TextView>(R.id.widget_fee_v1).text.toString())
    }

    @Test
    fun syncWidgetRendersTodayAndFeeWidgets() {
        openMain()
        val widgets = shadowOf(AppWidgetManager.getInstance(Portal.ctx()))
        val today = widgets.createWidget(TodayWidget::class.java, R.layout.widget_today)
        val fee = widgets.createWidget(FeeWidget::class.java, R.layout.widget_fee)
        val reply = bridgeOf(mainScreen!!.get()).syncWidget(
            """{"courses":[{"name":"高等数学","room":"A-305","start":"08:00","end":"09:40"}]}""",
            """{"room":"3-512","balance":42.5,"items":[{"key":"electricity","label":"电费","unit":"度","value":42.5}]}""")
        assertEquals(1, JSONObject(reply).getInt("courses"))
        idle()
        // Robolectric hands the app's explicit update broadcast to both providers, so each one
        // redraws its own widget here, as the system would.
        for (id in listOf(today, fee)) widgets.getAppWidgetProviderFor(id).onUpdate(Portal.ctx(), AppWidgetManager.getInstance(Portal.ctx()), intArrayOf(id))
        assertEquals("高等数学", widgets.getViewFor(today).findViewById<TextView>(R.id.widget_row_name).text.toString())
        assertEquals("3-512", widgets.getViewFor(fee).findViewById<TextView>(R.id.widget_fee_room).text.toString())
    }

    @Test
    fun monitorSwitchStartsServiceAndBootRestartsItOnlyWhenOn() {
        val app = Portal.ctx() as android.app.Application
        val main = openMain().get()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        bridgeOf(main).setMonitor(false)
        while (shadowOf(app).nextStartedService != null) Unit
        AlarmReceiver().onReceive(app, boot)
        assertEquals(null, shadowOf(app).nextStartedService)
        bridgeOf(main).setMonitor(true)
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        AlarmReceiver().onReceive(app, boot)
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val service = buildService(MonitorService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
    }

    @Test
    fun openersStartTheSystemScreens() {
        val main = openMain().get()
        val bridge = bridgeOf(main)
        while (shadowOf(main).nextStartedActivity != null) Unit
        bridge.openBatterySettings(); bridge.openAutoStartSettings(); bridge.openNotificationSettings(); bridge.openSettings()
        idle()
        val started = generateSequence { shadowOf(main).nextStartedActivity }.toList()
        assertEquals(4, started.size)
        val actions = started.map { it.action }
        assertTrue(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in actions && Settings.ACTION_APP_NOTIFICATION_SETTINGS in actions)
        assertTrue(started.any { it.component?.className == SettingsActivity::class.java.name })
    }

    @Test
    fun saveFileWritesCsvThroughSystemSaverAndRefusesOtherTypes() {
        val main = openMain().get()
        val bridge = bridgeOf(main)
        assertFalse(bridge.saveBase64File("x.png", "image/png", "AAAA"))
        val csv = "姓名,学号\n张三,1\n"
        assertTrue(bridge.saveBase64File("名单:1", "Text/CSV; charset=utf-8", Base64.encodeToString(csv.toByteArray(), Base64.DEFAULT)))
        idle()
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals("名单_1.csv", asked.intent.getStringExtra(Intent.EXTRA_TITLE))
        val target = Uri.parse("content://docs/save1")
        val out = java.io.ByteArrayOutputStream()
        shadowOf(main.contentResolver).registerOutputStream(target, out)
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(target))
        idle()
        assertEquals(csv, out.toString("UTF-8"))
        assertTrue(shadowOf(main.findViewById<WebView>(R.id.web)).lastEvaluatedJavascript.contains("\\\"ok\\\":true"))
    }

    @Test
    fun themeColorPaintsStatusBarAndBadColorIsIgnored() {
        val main = openMain().get()
        bridgeOf(main).setThemeColor("#336699")
        bridgeOf(main).setThemeColor("red")
        idle()
        assertEquals(0xFF336699.toInt(), main.window.statusBarColor)
    }

    @Test
    fun backKeyLetsPageHandleItThenGoesBackInHistory() {
        val main = openMain().get()
        val web = shadowOf(main.findViewById<WebView>(R.id.web))
        web.setCanGoBack(true)
        main.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, web.goBackInvocations)
        main.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, web.goBackInvocations)
    }
}
