/*
 * Keeps the fee and today home-screen widgets fed in the background. schedule registers a
 * 30-minute periodic job and kick registers a one-shot job; both need a network connection. Each
 * run calls refreshNow, which stops early when no widget is placed or there is no session cookie.
 * Otherwise it advances the stored day data, fetches the overview, and writes only changed JSON
 * into WidgetStore. Both widgets are redrawn whenever anything changed, and only a failed or empty
 * fetch asks for a retry.
 */
package com.alvito.fee.notify

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alvito.fee.Backend
import com.alvito.fee.core.Overview
import com.alvito.fee.widget.FeeWidget
import com.alvito.fee.widget.TodayWidget
import com.alvito.fee.widget.WidgetRefresh
import com.alvito.fee.widget.WidgetStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

class WidgetRefreshWorker(appContext: Context, params: WorkerParameters) :
    Worker(appContext, params) {

    override fun doWork(): Result = refreshNow(applicationContext)

    companion object {
        const val NAME = "zcst-widget-refresh"
        private const val KICK_NAME = "zcst-widget-refresh-now"
        // WorkManager 后台拉取周期（系统最小 15 分钟）。
        private const val INTERVAL_MIN = 30L

        // Returns true if at least one TodayWidget or FeeWidget is placed; a null manager counts
        // as none.
        fun hasAnyWidget(context: Context): Boolean {
            val mgr = AppWidgetManager.getInstance(context) ?: return false
            val today = mgr.getAppWidgetIds(ComponentName(context, TodayWidget::class.java))
            if (today != null && today.isNotEmpty()) return true
            val fee = mgr.getAppWidgetIds(ComponentName(context, FeeWidget::class.java))
            return fee != null && fee.isNotEmpty()
        }

        /** 幂等登记周期后台拉取。 */
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val req = PeriodicWorkRequest.Builder(WidgetRefreshWorker::class.java, INTERVAL_MIN, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an already registered periodic job untouched, so repeated calls don't
            // reset its period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }

        fun refreshNow(ctx: Context): Result {
            val store = WidgetStore(ctx)
            // Having no widget ends with success rather than retry, so WorkManager does not re-run
            // the job for nothing.
            if (!hasAnyWidget(ctx)) {
                return Result.success()
            }

            val backend = Backend(ctx)
            val sid = backend.sidCookie()
            // With an empty cookie, the run ends before any store or network work.
            if (sid.isEmpty()) {
                return Result.success()
            }

            // 跨天时重置并立即刷新。
            if (store.rollOverToday()) {
                FeeWidget.refresh(ctx)
                TodayWidget.refresh(ctx)
            }

            // 按当前时刻推进今日阶段与费用日数据；任一有变即刷新。
            var touched = false
            val now = System.currentTimeMillis()
            // Both pulls always run, since each updates its own data; touched only decides whether
            // to redraw.
            if (store.pullPhases(WidgetRefresh.nowMinutes(), now)) touched = true
            if (store.pullFeeDays(now)) touched = true
            if (touched) {
                FeeWidget.refresh(ctx)
                TodayWidget.refresh(ctx)
            }

            // 拉取 /api/overview；失败或无响应时稍后重试。
            val text = try {
                httpGet(backend.baseUrl + "/api/overview", sid)
            } catch (_: Exception) {
                return Result.retry()
            } ?: return Result.retry()
            if (Overview.needLogin(text)) {
                // 登录过期：后台不处理，直接结束。
                return Result.success()
            }

            // 费用数据有变才写入。
            var changed = false
            val feeJson = WidgetRefresh.buildFeeJson(text)
            // If buildFeeJson returns null, the stored fee data stays as it was.
            if (feeJson != null && feeJson != store.feeJson) {
                store.feeJson = feeJson
                changed = true
            }

            // 按当前时刻重判今日阶段，有变才写入。
            val prevToday = store.todayJson
            // Blank stored today data is not re-judged, so todayJson stays blank until something
            // else fills it.
            val today = if (prevToday.isBlank()) null
                else WidgetRefresh.rejudgePhases(prevToday, WidgetRefresh.nowMinutes())
            if (today != null && today != prevToday) {
                store.todayJson = today
                changed = true
            }

            // 有变才刷新小组件。
            if (changed) {
                // updatedAt is stamped only for changes made after the fetch, not for the earlier
                // rollover or pulls.
                store.updatedAt = System.currentTimeMillis()
                FeeWidget.refresh(ctx)
                TodayWidget.refresh(ctx)
            }

            // 自愈：每次都重新确保小组件定时器与数据闹钟已登记。
            AlarmReceiver.ensureWidgetTick(ctx)
            AlarmReceiver.armWidgetData(ctx)
            return Result.success()
        }

        /** 立即拉一次；已在排队时不重复排队。 */
        fun kick(context: Context) {
            if (!hasAnyWidget(context)) return
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val req = OneTimeWorkRequest.Builder(WidgetRefreshWorker::class.java)
                .setConstraints(constraints)
                .build()
            // Using a name separate from NAME keeps one-shot kicks apart from the periodic job.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                KICK_NAME, ExistingWorkPolicy.KEEP, req
            )
        }
    }
}

/**
 * Performs a GET and returns the body as UTF-8 text. It sends the given cookie and no-cache
 * headers, and appends the widget flag and the current time to the query.
 *
 * 带 widget=1 标记与时间戳的 GET：5xx 抛 IOException，4xx 读错误流，无响应体时返回 null。
 */
fun httpGet(url: String, cookie: String): String? {
    // widget=1 标记 + 时间戳参数，避免命中缓存
    val sep = if (url.contains('?')) "&" else "?"
    // For example, base/api/overview becomes base/api/overview?widget=1&t=<now ms>.
    val conn = (URL(url + sep + "widget=1&t=" + System.currentTimeMillis())
        .openConnection() as HttpURLConnection)
    conn.requestMethod = "GET"
    // 显式连接/读超时
    conn.connectTimeout = 10_000
    conn.readTimeout = 20_000
    // Redirects are not followed, so a 3xx response returns its own body.
    conn.instanceFollowRedirects = false
    conn.setRequestProperty("Cookie", cookie)
    conn.setRequestProperty("Accept", "application/json")
    // 请求头禁缓存
    conn.setRequestProperty("Cache-Control", "no-cache, no-store")
    conn.setRequestProperty("Pragma", "no-cache")
    conn.setRequestProperty("User-Agent", "ZCST-Android-Widget/1")
    conn.useCaches = false
    return try {
        val code = conn.responseCode
        if (code >= 500) throw IOException("后端 $code")
        val stream = if (code >= 400) conn.errorStream else conn.inputStream
        stream?.use { String(it.readBytes(), Charsets.UTF_8) }
    } finally {
        try {
            conn.disconnect()
        } catch (_: Exception) {
        }
    }
}
