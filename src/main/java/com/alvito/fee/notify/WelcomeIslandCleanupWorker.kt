/*
 * Clears the welcome island once its countdown ends. schedule queues one delayed job. doWork then
 * asks Notifier for the time left: if more than 1.5 s remains, it reschedules for the real end
 * time; otherwise, or when no time is reported, it clears the island.
 */
package com.alvito.fee.notify

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alvito.fee.core.AlertConfig
import java.util.concurrent.TimeUnit

/** 欢迎胶囊倒计时结束时由 WorkManager 清掉。 */
class WelcomeIslandCleanupWorker(appContext: Context, params: WorkerParameters) :
    Worker(appContext, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val remaining = Notifier.islandRemainingMs(ctx, AlertConfig.WELCOME_ISLAND_SID)
        if (remaining != null && remaining > 1500) {
            // 远未到期：按真实剩余时长补排。
            schedule(ctx, System.currentTimeMillis() + remaining)
        } else {
            Notifier.clearIsland(ctx, AlertConfig.WELCOME_ISLAND_SID)
        }
        return Result.success()
    }

    companion object {
        private const val UNIQUE_NAME = "zcst-welcome-island-cleanup"

        fun schedule(context: Context, endAt: Long) {
            // One second is added so the run falls after endAt, with a floor of one second. For
            // example, endAt 500 ms ago gives 500 ms, which is raised to 1000.
            val delayMs = (endAt - System.currentTimeMillis() + 1000L).coerceAtLeast(1000L)
            val request = OneTimeWorkRequest.Builder(WelcomeIslandCleanupWorker::class.java)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build()
            // REPLACE cancels any pending run, so only the latest end time counts.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_NAME, ExistingWorkPolicy.REPLACE, request
            )
        }
    }
}
