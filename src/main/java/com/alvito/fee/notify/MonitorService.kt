/*
 * Keeps a foreground service running behind a silent, minimum-priority ongoing notification. It is
 * switched on or off by a boolean in the "zcst_native" preferences, which defaults to true. The
 * companion saves that switch and starts or stops the service to match. Each onStartCommand that
 * reaches the foreground reschedules the fee check worker, the widget data alarm and a revival
 * alarm 30 minutes ahead, aimed at AlarmReceiver. stop cancels both the notification and that
 * pending revival alarm.
 */
package com.alvito.fee.notify

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.alvito.fee.Const
import com.alvito.fee.MainActivity
import com.alvito.fee.R
import com.alvito.fee.core.AlertConfig

class MonitorService : Service() {

    companion object {
        /**
         * Shared by startForeground and stop's cancel, so stop removes the same notification the
         * service posted.
         */
        private const val ID = 91001
        const val KEY_ENABLED = "monitor_enabled"

        private fun prefs(ctx: Context) =
            ctx.getSharedPreferences(Const.PREFS, Context.MODE_PRIVATE)

        fun isEnabled(ctx: Context) = prefs(ctx).getBoolean(KEY_ENABLED, true)

        fun isRunning(ctx: Context): Boolean =
            try {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                // Matches by class name over the running-service list; a missing ActivityManager
                // or any exception yields false.
                am?.getRunningServices(Int.MAX_VALUE)?.any {
                    it.service.className == MonitorService::class.java.name
                } ?: false
            } catch (e: Exception) {
                false
            }

        /**
         * 持久化开关并据此启停服务，返回开关状态。
         */
        fun setEnabled(ctx: Context, on: Boolean): Boolean {
            prefs(ctx).edit().putBoolean(KEY_ENABLED, on).apply()
            if (on) start(ctx) else stop(ctx)
            return on
        }

        /** 仅当开关开启(默认开启)时才拉起服务。 */
        fun startIfEnabled(ctx: Context) {
            if (isEnabled(ctx)) start(ctx)
        }

        fun start(ctx: Context) {
            val i = Intent(ctx, MonitorService::class.java)
            try {
                // Any exception from starting the service is swallowed, so start gives the caller
                // no sign of failure and the switch stays as saved.
                ContextCompat.startForegroundService(ctx, i)
            } catch (e: Exception) {
            }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, MonitorService::class.java))
            NotificationManagerCompat.from(ctx).cancel(ID)
            // 主动停止即停止重连计时，避免关闭后无谓叫醒。
            Revival.cancel(ctx)
        }

        /** 用当前时间重排定常驻复活计时。 */
        private fun armRevival(ctx: Context) = Revival.schedule(ctx)
    }

    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Entering the foreground comes before any scheduling, so a failed start schedules
            // nothing.
            startForeground(ID, buildNotification())
        } catch (e: Exception) {
            // 无法进入前台时停止服务。
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating a service that could not enter the
            // foreground.
            return START_NOT_STICKY
        }
        FeeCheckWorker.schedule(this) // 定期补查
        AlarmReceiver.armWidgetData(this) // 微件当日数据刷新
        armRevival(this) // 常驻复活计时
        // START_STICKY lets the system recreate the service after its process is killed, possibly
        // with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val open = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(
            this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Posts to channel id "system"; onCreate has already called Notifier.ensureChannels before
        // this runs.
        return NotificationCompat.Builder(this, AlertConfig.CH_SYSTEM)
            .setSmallIcon(Notifier.serviceSmallIcon())
            .setContentTitle(getString(R.string.notify_service_title))
            .setContentText(getString(R.string.notify_service_body))
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)
    }

    /**
     * 常驻复活计时器：以 [ACTION_REVIVAL] 为动作、RTC_WAKEUP 精确闹钟触发 [AlarmReceiver]。
     */
    object Revival {
        const val ACTION_REVIVAL = "com.alvito.fee.MONITOR_REVIVAL"

        /** 复活计时间隔：30 分钟。 */
        const val GAP_MS = 30 * 60 * 1000L

        /** PendingIntent request code。 */
        private const val OP_REVIVAL = 92002

        /** 以「现在 + [GAP_MS]」重排唯一一次精确闹钟去触发 [AlarmReceiver]。 */
        fun schedule(ctx: Context) {
            // RTC_WAKEUP uses wall-clock time, so scheduling at 10:00:00 fires at 10:30:00, and
            // moving the device clock moves the alarm with it.
            val triggerAt = System.currentTimeMillis() + GAP_MS
            val alarm =
                ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val pi = pending(ctx)
            try {
                // Exact alarms can throw a SecurityException when the app lacks exact-alarm
                // permission; the fallback then sets an inexact alarm for the same time.
                alarm.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, triggerAt, pi
                )
            } catch (e: Exception) {
                try {
                    // A fresh PendingIntent with the same request code, target and action is the
                    // same alarm identity as pi.
                    alarm.set(AlarmManager.RTC_WAKEUP, triggerAt, pending(ctx))
                } catch (e2: Exception) {
                }
            }
        }

        /** 取消待触发的复活闹钟(用于用户主动关闭后台监控时，避免其被无谓叫醒)。 */
        fun cancel(ctx: Context) {
            val alarm =
                ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            try {
                // Matches the scheduled alarm because pending rebuilds an identical request code,
                // component and action; with nothing scheduled the cancel does nothing.
                alarm.cancel(pending(ctx))
            } catch (e: Exception) {
            }
        }

        /** 复活广播的 PendingIntent，目标为 [AlarmReceiver]。 */
        private fun pending(ctx: Context): PendingIntent =
            PendingIntent.getBroadcast(
                ctx,
                OP_REVIVAL,
                Intent(ctx, AlarmReceiver::class.java).setAction(ACTION_REVIVAL),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
    }
}
