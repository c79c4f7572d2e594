/*
 * Exposes JavaScript-callable methods that let the page in the app's WebView do three things: read
 * device, notification and widget state; push alert, widget and theme data into native storage;
 * and open native screens. Each method first trims or truncates its string input. It then hands
 * the work to AlertStore, Notifier, the widget helpers or MainActivity, and answers with a
 * Boolean, Int or JSON string. Most methods catch failures and report them in that result. Bridge
 * calls arrive off the main thread, so anything touching views is posted through runOnUiThread.
 * syncAlerts and syncWidget store data that info, diagnostics and widgetStatus later read back.
 */
package com.alvito.fee

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.JavascriptInterface

import com.alvito.fee.core.AlertConfig
import com.alvito.fee.core.FeeIslandReq
import com.alvito.fee.notify.AlarmReceiver
import com.alvito.fee.notify.AlertStore
import com.alvito.fee.notify.BatteryOpt
import com.alvito.fee.notify.CourseScheduler
import com.alvito.fee.notify.FeeCheckWorker
import com.alvito.fee.notify.IslandSupport
import com.alvito.fee.notify.MonitorService
import com.alvito.fee.notify.Notifier
import com.alvito.fee.widget.FeeWidget
import com.alvito.fee.widget.TodayWidget
import com.alvito.fee.widget.WidgetData
import com.alvito.fee.widget.WidgetStore

import org.json.JSONArray
import org.json.JSONObject

/**
 * 暴露给 Web 端的 JS 桥接对象（注入名为 [JS_NAME]）。
 * 涉及界面的操作通过 `activity.runOnUiThread` 切回主线程执行。
 */
class NativeBridge(
    private val activity: MainActivity,
    private val store: AlertStore,
    private val backend: Backend,
) {

    /**
     * 最近一次由 Web 侧通过 setThemeColor 应用的主题色，相同取值不重复设置。
     */
    @Volatile
    private var themeColor: String = ""


    /**
     * JS_NAME is the name the page sees the bridge under; TAG holds the same string and labels the
     * lines written by log().
     */
    companion object {
        const val JS_NAME = "ZcstNative"
        const val TAG = "ZcstNative"
    }

    /**
     * 供 Web 侧探测运行环境。返回一段 JSON 字符串，包含：
     * - platform：固定 "android"；
     * - versionName/versionCode：原生壳版本；
     * - 屏幕尺寸、后端地址、本地端口、通知/闹钟/通道状态、灵动岛与后台保活状态；
     * - canScan：是否有摄像头（用于决定该不该显示扫码按钮）。
     *
     * 组装 JSON 时出现异常则返回一个只含 platform 与 error 的降级 payload。
     */
    @JavascriptInterface
    fun info(): String {
        // config holds the Configuration, whose sizes are in dp, while metrics is filled in pixels
        // from the default display; both feed the screen fields below.
        val config = activity.resources.configuration
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        // The stored alert payload is read once up front and reused for the events and rulesOn
        // counts.
        val payload = store.payload()
        val smallestDp = config.smallestScreenWidthDp
        // Only the JSON assembly sits in the try; on an exception the page still gets parseable
        // JSON whose error field is the exception's simple class name.
        return try {
            val json = JSONObject().apply {
                put("platform", "android")
                put("versionName", BuildConfig.VERSION_NAME)
                put("versionCode", BuildConfig.VERSION_CODE.toLong())
                put("sdkInt", Build.VERSION.SDK_INT)
                // A device counts as a tablet when its smallest width is at least 600 dp: 411
                // gives false, 800 gives true.
                put("isTablet", smallestDp >= 600)
                put("smallestWidthDp", smallestDp)
                put("screenWidthDp", config.screenWidthDp)
                put("screenHeightDp", config.screenHeightDp)
                put("screenWidthPx", metrics.widthPixels)
                put("screenHeightPx", metrics.heightPixels)
                put("densityDpi", metrics.densityDpi)
                put("backend", backend.baseUrl)
                put("localPort", activity.localPort)
                put("canScan", hasCamera())
                put("notificationsAllowed", Notifier.allowed(activity))
                // Goes through canExactAlarm, so a failure there becomes false instead of
                // discarding the whole payload.
                put("exactAlarm", canExactAlarm())
                put("channelCourse", Notifier.channelEnabled(activity, AlertConfig.CH_COURSE))
                put("channelFee", Notifier.channelEnabled(activity, AlertConfig.CH_FEE))
                put("channelWake", Notifier.channelEnabled(activity, AlertConfig.CH_WAKE))
                put("channelWelcome", Notifier.channelEnabled(activity, AlertConfig.CH_WELCOME))
                // 每条通道的声音类型，以及级别为静默的通道列表。
                put("channelSounds", JSONObject().apply {
                    // Only these three channels report a sound kind; welcome is checked for
                    // enablement above but gets no sound entry.
                    for (c in listOf(AlertConfig.CH_COURSE, AlertConfig.CH_FEE, AlertConfig.CH_WAKE)) {
                        put(c, Notifier.channelSoundKind(activity, c))
                    }
                })
                // silentChannels returns an empty list on any error, so one failing lookup hides
                // every silent flag rather than failing info().
                put("silentChannels", JSONArray(silentChannels()))
                put("channelAudit", Notifier.channelAudit(activity))
                // 灵动岛支持情况。
                put("islandSupported", Notifier.islandSupported(activity))
                put("islandCanPost", IslandSupport.canPost(activity))
                put("welcomeIslandPosted", activity.welcomeIslandPosted)
                // 灵动岛体检结论；diagnose 出错时省略该字段。
                runCatching { IslandSupport.diagnose(activity) }.getOrNull()?.let { d ->
                    put("islandDiag", JSONObject().apply {
                        // The verdict is sent as its enum name string.
                        put("verdict", d.verdict.name)
                        put("reason", d.reason)
                        put("osLabel", d.osLabel)
                        put("apiPresent", d.apiPresent)
                    })
                }
                put("events", payload.events.size)
                put("scheduled", store.scheduledCount)
                // Counts only rules whose on flag is set, not every configured rule.
                put("rulesOn", payload.rules.values.count { it.on })
                put("lastSyncAt", store.lastSyncAt)
                put("monitorOn", MonitorService.isEnabled(activity))
                put("monitorRunning", MonitorService.isRunning(activity))
                put("batteryExempt", BatteryOpt.isIgnoringBatteryOptimizations(activity))
                put("oemRom", BatteryOpt.looksLikeOemRom())
            }
            json.toString()
        } catch (e: Exception) {
            "{\"platform\":\"android\",\"error\":\"${e.javaClass.simpleName}\"}"
        }
    }

    /**
     * 查询精确闹钟可用性。独立 try/catch，出错时返回 false，不影响 info() 整体。
     */
    private fun canExactAlarm(): Boolean = try {
        // A fresh CourseScheduler is built per call over the shared store, and only its canExact
        // answer is used.
        CourseScheduler(activity, store).canExact()
    } catch (e: Exception) {
        false
    }

    /**
     * 读出通道级别为 "silent" 的通道 id 列表（供前端给对应通道标「静音」）。
     * 整体 try/catch，channelLevel 出错时只返回空列表，不影响 info() 整体。
     */
    private fun silentChannels(): List<String> = try {
        // Channels are checked in this fixed order and the filtered list keeps it: fee and wake
        // silent gives [fee, wake].
        listOf(AlertConfig.CH_COURSE, AlertConfig.CH_FEE, AlertConfig.CH_WAKE)
            .filter { Notifier.channelLevel(activity, it) == "silent" }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * 接收 Web 侧下发的提醒配置 JSON，与本地已存配置合并后落盘，
     * 随后重排课程闹钟并调度费用检查。
     */
    @JavascriptInterface
    fun syncAlerts(json: String?): String {
        return try {
            // 接入层长度上限：先截断到 1048576 个字符再解析。
            val incoming = AlertConfig.parse((json ?: "").take(1048576))
            // Merging reads the currently stored JSON, so it has to happen before the store is
            // overwritten on the next line.
            val merged = AlertConfig.merge(store.payloadJson, incoming)
            store.payloadJson = AlertConfig.serialize(merged)
            store.lastSyncAt = System.currentTimeMillis()
            // Rescheduling runs only after the merged payload and sync time are saved, and its
            // return value is reported as scheduled.
            val scheduled = CourseScheduler(activity, store).reschedule()
            // 新一轮同步后清空费用"已提醒"记录，让新的提醒规则可以重新生效。
            store.clearFeeNotified()
            // Scheduled last, after the course reschedule and the reset of the fee notified
            // records.
            FeeCheckWorker.schedule(activity)
            JSONObject().apply {
                put("ok", true)
                put("received", incoming.events.size)
                // kept is derived: 12 merged events from 8 incoming gives 4.
                put("kept", merged.events.size - incoming.events.size)
                put("scheduled", scheduled)
                // course and rules describe the incoming config, not the merged one.
                put("course", incoming.course)
                put("rules", incoming.rules.values.count { it.on })
            }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("ok", false)
                put("error", e.javaClass.simpleName)
            }.toString()
        }
    }

    /**
     * 触发一条测试通知，让用户确认通道是否可用；未获通知权限时发起权限请求并返回 false。
     */
    @JavascriptInterface
    fun notifyTest(): Boolean {
        // The permission prompt is launched and false is returned at once; nothing retries the
        // test after the user answers.
        if (!Notifier.allowed(activity)) {
            activity.requestNotificationPermission()
            return false
        }
        // The id comes from a fixed pair of strings, so every test call passes the same id.
        return Notifier.post(
            activity,
            AlertConfig.CH_COURSE,
            Notifier.stableId("test", "test"),
            activity.getString(R.string.notify_test_title),
            activity.getString(R.string.notify_test_body),
        )
    }

    /**
     * 供 Web 侧触发一条"立即"通知：
     * - title 为空则不发；
     * - title / body / key 先 trim 并截断到长度上限；
     * - channel 交由 AlertConfig.normalizeChannel 归一化；
     * - 同 title 近期已投递过时直接视为成功。
     */
    @JavascriptInterface
    fun notifyNow(title: String?, body: String?, channel: String?, key: String?): Boolean =
        notifyNowInner(title, body, channel, key, "")

    /**
     * 在 [notifyNow] 基础上多收一个 path，点开通知时跳转到对应页面。
     * path 经 AlertConfig.sanitizePath 清洗后交给 [Notifier.post]。
     */
    @JavascriptInterface
    fun notifyNowAt(
        title: String?, body: String?, channel: String?, key: String?, path: String?,
    ): Boolean = notifyNowInner(title, body, channel, key, path)

    /** [notifyNow] / [notifyNowAt] 的公用实现。 */
    private fun notifyNowInner(
        title: String?, body: String?, channel: String?, key: String?, path: String?,
    ): Boolean {
        // 先 trim，再截断到长度上限。
        val k = key?.trim()?.take(64).orEmpty()
        // A title that is empty after trimming, such as spaces only, returns false before any
        // duplicate check or permission prompt.
        val t = title?.trim()?.take(120).orEmpty()
        if (t.isEmpty()) return false
        val b = body?.trim()?.take(400).orEmpty()
        // The channel is normalised from the trimmed input; what a null or unknown value maps to
        // is decided by normalizeChannel.
        val ch = AlertConfig.normalizeChannel(channel?.trim())
        // 同 title 近期已投递过：视为成功，不重复投递，也不触发通知权限引导。
        if (store.wasPostedRecently(t)) return true
        if (!Notifier.allowed(activity)) {
            activity.requestNotificationPermission()
            return false
        }
        // Web 来源的通知 id 按 title 派生。
        val id = Notifier.stableId("", t)
        // notifyNow passes an empty path, so both entry points go through the same sanitizing
        // step.
        val safePath = AlertConfig.sanitizePath(path)
        val posted = Notifier.post(activity, ch, id, t, b, safePath)
        if (posted) {
            // The title is marked only after a successful post, so a failed attempt is not
            // suppressed by wasPostedRecently on the next call.
            store.markPosted(t)
            // 费用类提醒额外贴一枚灵动岛。
            val island = AlertConfig.feeIsland(ch, k, System.currentTimeMillis())
            // feeIsland yields a pair of island key and time, or null when no island is to be
            // posted; the trimmed key k is used only here.
            if (island != null) {
                val (islandKey, at) = island
                Notifier.postIsland(activity, islandKey, t, b, at)
            }
        }
        return posted
    }

    /**
     * 把 Web 端拉下的课表 JSON + 电费 JSON 存给 widget 使用，并刷新两类 widget。
     *
     * 返回 JSON：两者都为空时 {ok:true, skipped:true}；成功时 {ok:true, courses:N, fee:bool}；
     * 异常时 {ok:false, error:异常类名}。
     */
    @JavascriptInterface
    fun syncWidget(today: String?, fee: String?): String {
        return try {
            // 接入层载荷长度上限。
            val t = (today ?: "").take(65536)
            val f = (fee ?: "").take(65536)
            // 两者都为空时直接跳过。
            if (t.isBlank() && f.isBlank()) {
                return JSONObject().apply {
                    put("ok", true)
                    put("skipped", true)
                }.toString()
            }
            // Both payloads are saved together, even when one of them is blank, before the widgets
            // are refreshed.
            WidgetStore(activity).save(t, f)
            TodayWidget.refresh(activity)
            FeeWidget.refresh(activity)
            // 确保 widget 定时刷新的闹钟已排上。
            AlarmReceiver.ensureWidgetTick(activity)
            // The reported course count is parsed from the same truncated text that was just
            // saved.
            val courses = WidgetData.parseTodayCourses(t).courses.size
            JSONObject().apply {
                put("ok", true)
                put("courses", courses)
                // fee only says whether a non-blank fee payload was saved: today set and fee empty
                // gives fee false.
                put("fee", f.isNotBlank())
            }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("ok", false)
                put("error", e.javaClass.simpleName)
            }.toString()
        }
    }

    /**
     * 接收 Web 侧写入的 widget 主题配置 JSON，保存后刷新两类 widget。
     *
     * 返回：{ok:true} 或 {ok:false, error}。
     */
    @JavascriptInterface
    fun syncWidgetTheme(theme: String?): String {
        return try {
            // 接入层长度上限。
            val t = (theme ?: "").take(2048)
            WidgetStore(activity).themeJson = t
            TodayWidget.refresh(activity)
            FeeWidget.refresh(activity)
            JSONObject().apply { put("ok", true) }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("ok", false)
                put("error", e.javaClass.simpleName)
            }.toString()
        }
    }

    /**
     * 获取当前桌面是否放置了 widget；布局页据此显示「已添加/去添加」状态徽章。
     * 返回：{
     *   "todayCount": Int,    // 今日课表实例数
     *   "feeCount": Int,      // 电费实例数
     *   "updatedAt": Long,    // 上次刷新时间戳（ms）
     *   "hasToday": Boolean,  // 本地是否有课表缓存
     *   "hasFee": Boolean     // 本地是否有电费缓存
     * }
     */
    @JavascriptInterface
    fun widgetStatus(): String {
        return try {
            // Each count is the number of placed instances of that widget provider; a null id
            // array counts as 0.
            val mgr = AppWidgetManager.getInstance(activity)
            val todayIds = mgr.getAppWidgetIds(
                ComponentName(activity, TodayWidget::class.java),
            )
            val feeIds = mgr.getAppWidgetIds(
                ComponentName(activity, FeeWidget::class.java),
            )
            // This local store is a WidgetStore and shadows the AlertStore field within this
            // method.
            val store = WidgetStore(activity)
            JSONObject().apply {
                put("todayCount", todayIds?.size ?: 0)
                put("feeCount", feeIds?.size ?: 0)
                put("updatedAt", store.updatedAt)
                put("hasToday", store.todayJson.isNotBlank())
                put("hasFee", store.feeJson.isNotBlank())
            }.toString()
        } catch (e: Exception) {
            // On failure the page gets the same field set filled with zeros and false, the same as
            // no widgets placed and no cache.
            JSONObject().apply {
                put("todayCount", 0)
                put("feeCount", 0)
                put("updatedAt", 0L)
                put("hasToday", false)
                put("hasFee", false)
            }.toString()
        }
    }

    /**
     * 接收 Web 侧的费用灵动岛请求列表，解析后交给 Notifier 同步。
     * 解析结果为空或出现异常时返回 0。
     */
    @JavascriptInterface
    fun syncFeeIslands(json: String?): Int {
        return try {
            // The elvis return exits the whole method with 0 when parsing yields null, before
            // Notifier is called.
            val islands: List<FeeIslandReq> =
                AlertConfig.parseFeeIslands(json) ?: return 0
            // The Int returned by Notifier.syncFeeIslands is passed straight back to the page.
            Notifier.syncFeeIslands(activity, islands)
        } catch (e: Exception) {
            0
        }
    }

    /**
     * 灵动岛自检：立即贴一枚欢迎灵动岛，与开机欢迎共用 Notifier.postWelcomeIsland，
     * 并把结果写回 activity.welcomeIslandPosted。
     *
     * 返回成功与否（false=通知环境不支持/被系统拦截，UI 可据此提示）。
     */
    @JavascriptInterface
    fun islandSelfTest(): Boolean {
        // The result overwrites welcomeIslandPosted, which info() reports, so a failed self-test
        // also clears an earlier success.
        val ok = Notifier.postWelcomeIsland(activity)
        activity.welcomeIslandPosted = ok
        return ok
    }

    /**
     * 打开/关闭「后台监控提醒」常驻服务，返回 MonitorService.setEnabled 的结果。
     */
    @JavascriptInterface
    fun setMonitor(on: Boolean): Boolean = MonitorService.setEnabled(activity, on)

    /**
     * 主动拉起通知权限请求。供设置页主动触发。
     */
    @JavascriptInterface
    fun requestNotificationPermission() {
        activity.requestNotificationPermission()
    }

    /**
     * 打开系统电池优化设置页，引导用户把应用加入后台豁免。
     */
    @JavascriptInterface
    fun openBatterySettings() {
        activity.openBatterySettings()
    }

    /**
     * 启动一次扫码。设备没有摄像头时返回 false，否则在主线程打开扫码页并返回 true。
     */
    @JavascriptInterface
    fun scan(): Boolean {
        // Checking for a camera first means nothing is posted to the main thread on devices
        // without one.
        if (!hasCamera()) return false
        activity.runOnUiThread { activity.startScanner() }
        // true only means the scanner launch was posted to the main thread, not that it has
        // opened.
        return true
    }

    /**
     * FEATURE_CAMERA_ANY matches any front, back or external camera; info() uses the same check
     * for canScan.
     */
    private fun hasCamera(): Boolean =
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /**
     * 打开厂商 ROM 的"自启动 / 后台保活"管理页，让用户手动放行。
     */
    @JavascriptInterface
    fun openAutoStartSettings() {
        activity.openAutoStartSettings()
    }

    /**
     * 打开本地设置页。
     */
    @JavascriptInterface
    fun openSettings() {
        // Starting the activity is posted to the main thread because bridge calls arrive on
        // another thread.
        activity.runOnUiThread {
            activity.startActivity(
                Intent(activity, SettingsActivity::class.java),
            )
        }
    }

    /**
     * 打开系统通知设置页，供用户调整各通道的声音与重要性。
     */
    @JavascriptInterface
    fun openNotificationSettings() {
        activity.runOnUiThread {
            activity.openSystemNotificationSettings()
        }
    }

    /**
     * 页面真正可见后由前端调用，在主线程转给 activity.onPagePainted()。
     */
    @JavascriptInterface
    fun paint() {
        // The call returns at once, and onPagePainted runs later on the main thread.
        activity.runOnUiThread {
            activity.onPagePainted()
        }
    }

    /**
     * 日志接口：前端遇到关键异常时可回传到 logcat（截断到 2000 字符），方便排查。
     */
    @JavascriptInterface
    fun log(msg: String?) {
        // A null message is dropped; longer ones keep only their first 2000 characters.
        if (msg != null) Log.i(TAG, msg.take(2000))
    }

    /**
     * 把一段 base64 内容交给 MainActivity.requestFileSave 保存为文件。
     * @param fileName 文件名
     * @param mime     MIME 类型
     * @param base64   base64 字符串
     * @return requestFileSave 的结果
     */
    @JavascriptInterface
    fun saveBase64File(fileName: String?, mime: String?, base64: String?): Boolean =
        activity.requestFileSave(fileName, mime, base64)

    /**
     * 把前端传入的颜色值（如 "#ff0000"）应用到系统状态栏和导航栏。
     * 格式不合法或与上次相同时不做任何处理。
     */
    @JavascriptInterface
    fun setThemeColor(hex: String?) {
        // 参数合法性检查：必须为 #RRGGBB 或 #RRGGBBAA 格式
        if (hex == null) return
        val trimmed = hex.trim()
        // The regex must match the whole trimmed string: #ff0000 and #ff000080 pass, while #fff or
        // ff0000 fail.
        val regex = Regex("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")
        if (!regex.matches(trimmed)) return
        // 若值没有变化，则无需重复设置
        if (trimmed == themeColor) return
        // The Volatile field is written here on the calling thread before the UI post, so the next
        // call already sees the new value and skips the duplicate.
        themeColor = trimmed
        activity.runOnUiThread {
            // The trimmed value, not the raw argument, goes to applySystemBarColor.
            activity.applySystemBarColor(trimmed)
        }
    }

    /**
     * 供 Web 侧读取诊断信息的 JS 接口。
     * 返回一段 JSON，包含本地存储中前 5 条提醒的时间点、距今分钟数、通道和标题，
     * 以及配置生成时间与最近一次同步时间，方便快速判断「为什么没提醒」。
     */
    @JavascriptInterface
    fun diagnostics(): String {
        val json = JSONObject()
        try {
            // The payload is read inside the try, so a storage failure still returns JSON with an
            // error field.
            val payload = store.payload()
            val arr = JSONArray()
            val now = System.currentTimeMillis()
            // Lists the first five events in stored order; nothing here sorts them.
            for (event in payload.events.take(5)) {
                arr.put(JSONObject().apply {
                    put("at", event.at)
                    // Long division truncates toward zero: an event 90 s ahead gives 1, one 30 s
                    // past gives 0, and one 90 s past gives -1.
                    put("inMinutes", (event.at - now) / 60000)
                    put("channel", event.channel)
                    put("title", event.title)
                })
            }
            json.put("next", arr)
            json.put("generatedAt", payload.generatedAt)
            json.put("lastSyncAt", store.lastSyncAt)
        } catch (e: Exception) {
            // Fields put before the failure stay in json, so the result can hold partial data
            // alongside error.
            json.put("error", e.javaClass.simpleName)
        }
        return json.toString()
    }
}
