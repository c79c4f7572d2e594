/*
 * Application entry point that runs once per process start: it stores itself in a static handle,
 * creates notification channels, then schedules the background workers, alarms and monitor service
 * in a fixed order.
 */
package com.alvito.fee

import android.app.Application
import androidx.work.Configuration
import com.alvito.fee.notify.AlarmReceiver
import com.alvito.fee.notify.CampusCheckWorker
import com.alvito.fee.notify.FeeCheckWorker
import com.alvito.fee.notify.MonitorService
import com.alvito.fee.notify.Notifier
import com.alvito.fee.notify.WidgetRefreshWorker

/**
 * Single [Application] (set in [onCreate]); sets up notification channels and
 * schedules the background workers, alarms and monitor service.
 */
class App : Application(), Configuration.Provider {
    /** WorkManager starts on demand with its defaults (no startup provider is declared). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so code started by the calls below can read instance; reading instance
        // before onCreate runs throws, because it is lateinit.
        instance = this
        Notifier.ensureChannels(this)
        FeeCheckWorker.schedule(this)
        CampusCheckWorker.schedule(this)
        WidgetRefreshWorker.schedule(this)
        WidgetRefreshWorker.kick(this)     // cold start: one immediate pull
        AlarmReceiver.armWidgetData(this)
        AlarmReceiver.ensureWidgetTick(this)
        MonitorService.startIfEnabled(this)
    }

    companion object {
        lateinit var instance: App
            private set

        /**
         * Volatile so a write from one thread is seen by reads on other threads; nothing in this
         * class sets it.
         */
        @Volatile var isForeground: Boolean = false
    }
}
