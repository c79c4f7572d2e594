package com.alvito.fee.notify

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alvito.fee.Backend
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.core.CampusNotifyFlow
import java.util.concurrent.TimeUnit

/**
 * 后台周期拉校园通知列表：经 [CampusNotifyFlow] 决策后记下 seen 集，
 * 首轮只记不发，之后每条新的报名通过 / 签到开始各发一条 campus 通知，点开直达对应页面。
 */
class CampusCheckWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val backend = Backend(ctx)
        val sid = backend.sidCookie()
        if (sid.isEmpty()) return Result.success()
        val body = try {
            AlertHttp.get(backend.baseUrl + PATH, sid)
        } catch (e: Exception) {
            return Result.retry()
        } ?: return Result.retry()
        // needLogin 或读不懂的应答：不动 seen，等下一轮。
        val items = CampusNotifyFlow.parse(body) ?: return Result.success()
        val store = AlertStore(ctx)
        val plan = CampusNotifyFlow.plan(items, store.campusSeen(), !store.campusSeeded())
        store.setCampusSeen(plan.seen)
        store.setCampusSeeded(true)
        for (n in plan.post) {
            Notifier.post(
                ctx, AlertConfig.CH_CAMPUS, Notifier.stableId(CampusNotifyFlow.stableKey(n), n.title),
                n.title, n.body, CampusNotifyFlow.pathFor(n.kind, n.activityId)
            )
        }
        return Result.success()
    }

    companion object {
        const val NAME = "zcst-campus-check"
        /** 后端的校园通知列表。 */
        const val PATH = "/api/campus/notices"

        /** 每 15 分钟、有网络时运行一次；已存在同名任务则保留。 */
        fun schedule(context: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = PeriodicWorkRequest.Builder(CampusCheckWorker::class.java, 15L, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
