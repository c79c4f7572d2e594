/*
 * Runs as a periodic WorkManager job that fetches the fee overview with the stored session cookie
 * and checks each fee against its rule. Every hit becomes a fee island request and, unless the
 * same key and reason were already notified today, a posted notification recorded in AlertStore.
 * Only a thrown or null fetch asks WorkManager to retry; every other early exit counts as success.
 */
package com.alvito.fee.notify

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alvito.fee.App
import com.alvito.fee.Backend
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.core.FeeIslandReq
import com.alvito.fee.core.FeeRules
import com.alvito.fee.core.Overview
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 后台周期检查费用：App 在前台或没有开启的规则时直接返回 Result.success()；
 * 否则拉 overview，用 FeeRules 逐项比对，命中时推通知（同键同原因每日一次）并同步费用岛。
 * 请求失败或无响应时返回 Result.retry()，交给 WorkManager 退避重试。
 */
class FeeCheckWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        // While the app is in the foreground the check is skipped as a success, so WorkManager
        // waits for the next period instead of retrying.
        if (App.isForeground) return Result.success()
        val store = AlertStore(ctx)
        val rules = store.payload().rules
        // The check runs only when at least one rule is switched on.
        if (rules.isEmpty() || rules.values.none { it.on }) return Result.success()

        val backend = Backend(ctx)
        val sid = backend.sidCookie()
        // With no session cookie there is nothing to authenticate with, so the run ends as a
        // success rather than a retry.
        if (sid.isEmpty()) return Result.success()
        val body = try {
            AlertHttp.get(backend.baseUrl + "/api/overview", sid)
        } catch (e: Exception) {
            return Result.retry()
        } ?: return Result.retry()
        // A reply that asks for login ends as a success, so no retry is queued.
        if (Overview.needLogin(body)) return Result.success()
        val fees = Overview.parseFees(body)
        if (fees.isEmpty()) return Result.success()

        val day = dayStamp()
        val islands = ArrayList<FeeIslandReq>()
        for (f in fees) {
            // rules[f.key] may be null when the fee has no rule; a null hit means this fee
            // triggers nothing.
            val hit = FeeRules.hit(f.key, f.label, f.unit, f.value, f.week, rules[f.key]) ?: continue
            val (title, text) = FeeRules.text(hit)
            // Every hit feeds the island list even when its notification was already sent today,
            // so islands follow current values.
            islands.add(FeeIslandReq(f.key, title, text))
            // Marks are written only when post returns true, so a failed post leaves the key and
            // reason unmarked and the next run tries again.
            if (!store.feeAlreadyNotifiedToday(f.key, hit.reason, day) &&
                Notifier.post(ctx, AlertConfig.CH_FEE, Notifier.stableId("fee-" + f.key, title), title, text)
            ) {
                store.markFeeNotified(f.key, hit.reason, day)
                store.markPosted(title)
            }
        }
        // The full set of current hits is passed on every run, including an empty set when nothing
        // hits.
        Notifier.syncFeeIslands(ctx, islands)
        return Result.success()
    }

    companion object {
        const val NAME = "zcst-fee-check"

        /** 每 6 小时、有网络时运行一次；已存在同名任务则保留。 */
        fun schedule(context: Context) {
            // KEEP leaves an already queued job as it is, so calling schedule repeatedly does not
            // reset the six-hour period.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = PeriodicWorkRequest.Builder(FeeCheckWorker::class.java, 6L, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}

/**
 * 当日日期串 yyyy-MM-dd（设备默认时区），用作费用通知按日去重的键。
 */
internal fun dayStamp(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
