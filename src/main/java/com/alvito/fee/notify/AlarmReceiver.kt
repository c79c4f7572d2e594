/*
 * Dispatches every alarm broadcast by its action string to one handler: message alerts, island
 * per-minute ticks and end clearing, service revival, and the widget's local tick, per-minute
 * tick, half-hourly data refresh and manual refresh. The island and widget handlers re-arm their
 * own next alarm after doing their work, so each chain continues only while every hop keeps
 * re-arming. The companion's arm functions are also the entry points that start those chains. Each
 * widget alarm has its own requestCode with FLAG_UPDATE_CURRENT, so re-arming replaces the pending
 * alarm of that kind instead of adding a second one. Network refreshes run on a plain thread under
 * goAsync, which holds the broadcast open until the refresh returns.
 */
package com.alvito.fee.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import com.alvito.fee.R
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.core.IslandTag
import com.alvito.fee.widget.TodayWidget
import com.alvito.fee.widget.WidgetCommon
import com.alvito.fee.widget.WidgetRefresh
import com.alvito.fee.widget.WidgetStore
import com.alvito.fee.widget.WidgetTick

/**
 * 接收 AlarmManager 触发的广播：消息提醒、灵动岛逐分推进与到点清除、服务拉活，
 * 以及小组件的本地推进与联网刷新。
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Actions not listed fall through and are ignored; the boot and revival actions share one
        // handler.
        when (intent.action) {
            CourseScheduler.ACTION_FIRE -> onFire(context, intent)
            CourseScheduler.ACTION_ISLAND_END -> onIslandEnd(context, intent)
            CourseScheduler.ACTION_ISLAND_TICK -> onIslandTick(context, intent)
            "com.alvito.fee.BOOT_KICK", Intent.ACTION_BOOT_COMPLETED, MonitorService.Revival.ACTION_REVIVAL -> onServiceKick(context)
            ACTION_WIDGET_TICK -> onWidgetTick(context)
            ACTION_WIDGET_MINUTE -> onWidgetMinute(context)
            ACTION_WIDGET_DATA -> onWidgetData(context)
            ACTION_WIDGET_REFRESH -> onWidgetManualRefresh(context)
        }
    }

    /**
     * 灵动岛逐分推进：重算标题并更新岛，成功后排下一跳。
     * 岛已不存在或已过本段 end 时停止推进。
     */
    private fun onIslandTick(context: Context, intent: Intent) {
        // An absent sid returns before any arming, so no next hop is scheduled and the chain ends.
        val sid = intent.getStringExtra(CourseScheduler.EXTRA_SID) ?: return
        val islandName = intent.getStringExtra(CourseScheduler.EXTRA_ISLAND_NAME) ?: ""
        val segStart = intent.getLongExtra(CourseScheduler.EXTRA_START, 0)
        val segEnd = intent.getLongExtra(CourseScheduler.EXTRA_END, 0)
        val segName = intent.getStringExtra(CourseScheduler.EXTRA_BODY) ?: ""
        val phase = intent.getStringExtra(CourseScheduler.EXTRA_PHASE) ?: ""
        val seg = CourseScheduler.unwrapSeg(intent.getLongArrayExtra(CourseScheduler.EXTRA_SEG))
        // Missing long extras default to 0, so an intent without an end is rejected here and the
        // tick chain stops.
        if (sid.isBlank() || segEnd <= 0) return

        val now = System.currentTimeMillis()
        // 岛已不存在则停止推进
        if (Notifier.islandRemainingMs(context, sid) == null) return

        // 已过本段 end：不重算也不排下一跳
        if (now >= segEnd) return

        // The tag passed to armIslandTick is rebuilt from this intent's extras, so every hop
        // carries the same segment fields.
        val tag = IslandTag(sid, islandName, segStart, segEnd, segName, phase, seg)
        // The title depends on now, so it is recomputed on every hop rather than carried in the
        // intent.
        val title = AlertConfig.courseIslandTitle(islandName, segStart, segEnd, now, phase, seg)
        if (title == null) {
            // 本跳不更新岛，照常排下一跳
            CourseScheduler.armIslandTick(context, tag)
            return
        }
        // Only a successful post re-arms, so a failed update ends the chain, unlike the null-title
        // case above, which keeps it going.
        if (Notifier.postIsland(context, sid, title, segName, segEnd, countdown = true)) {
            CourseScheduler.armIslandTick(context, tag)
        }
    }

    /** 灵动岛到 end：清掉该 sid 的岛；没有 sid 则不处理。 */
    private fun onIslandEnd(context: Context, intent: Intent) {
        val sid = intent.getStringExtra(CourseScheduler.EXTRA_SID) ?: return
        // Only an absent extra is skipped; a present but blank sid is still passed to clearIsland.
        Notifier.clearIsland(context, sid)
    }

    /** 消息提醒：非静默时弹通知并记已弹；可上岛时再上岛并续上小组件推进。 */
    private fun onFire(context: Context, intent: Intent) {
        // A missing title drops the whole alert, including any island, because the island title is
        // built from it.
        val title = intent.getStringExtra(CourseScheduler.EXTRA_TITLE) ?: return
        val body = intent.getStringExtra(CourseScheduler.EXTRA_BODY) ?: ""
        // The normalized channel is used both for the notification and for the island eligibility
        // check.
        val channel = AlertConfig.normalizeChannel(intent.getStringExtra(CourseScheduler.EXTRA_CHANNEL))
        val key = intent.getStringExtra(CourseScheduler.EXTRA_KEY) ?: ""
        val quiet = intent.getBooleanExtra(CourseScheduler.EXTRA_QUIET, false)
        val path = intent.getStringExtra(CourseScheduler.EXTRA_PATH) ?: ""
        // quiet 时不弹；只有弹出成功才记已弹
        if (!quiet && Notifier.post(context, channel, Notifier.stableId(key, title), title, body, path)) {
            // markPosted keys on the title's hash, so wasPostedRecently for this title stays true
            // for the next half hour.
            AlertStore(context).markPosted(title)
        }
        val end = intent.getLongExtra(CourseScheduler.EXTRA_END, 0)
        val sid = intent.getStringExtra(CourseScheduler.EXTRA_SID) ?: ""
        val now = System.currentTimeMillis()
        // The quiet flag gates only the notification, so a quiet alert can still raise an island
        // here.
        if (AlertConfig.canIsland(channel, sid, end, now)) {
            val start = intent.getLongExtra(CourseScheduler.EXTRA_START, 0)
            val phase = intent.getStringExtra(CourseScheduler.EXTRA_PHASE) ?: ""
            val name = intent.getStringExtra(CourseScheduler.EXTRA_ISLAND_NAME) ?: ""
            val seg = CourseScheduler.unwrapSeg(intent.getLongArrayExtra(CourseScheduler.EXTRA_SEG))
            // The notification body doubles as the island's segment text, both in the tag and in
            // postIsland.
            val tag = IslandTag(sid, name, start, end, body, phase, seg)
            val islandTitle = AlertConfig.islandTitle(
                title, phase, name, start, end, now, seg)
            val islandPosted = Notifier.postIsland(context, sid, islandTitle, body, end, countdown = true)
            if (islandPosted) CourseScheduler.armIslandTick(context, tag)
            // Widget ticking is ensured whether or not the island post succeeded.
            ensureWidgetTick(context)
        }
    }

    /** 开机或拉活：按开关拉起监控服务，并恢复灵动岛的推进链。 */
    private fun onServiceKick(context: Context) {
        MonitorService.startIfEnabled(context)
        try {
            // Kept in its own try so a failure while resuming island ticks cannot undo the service
            // start above.
            CourseScheduler(context, AlertStore(context)).resumeIslandTicks()
        } catch (e: Exception) {
        }
    }

    /** 小组件推进跳：跨日归档 + 按当前分钟重判阶段，有变化才重绘，然后排下一跳。 */
    private fun onWidgetTick(context: Context) {
        val store = WidgetStore(context)
        // With no widgets nothing is re-armed, so the tick chain stops until something arms it
        // again.
        if (!WidgetRefreshWorker.hasAnyWidget(context)) return
        // 跨日时今日数据滚动，需要重绘
        var changed = store.rollOverToday()
        // Unlike onWidgetMinute, this path judges phases with nowMinutesCeil and redraws only when
        // something changed.
        val nowMin = WidgetRefresh.nowMinutesCeil()
        val today = store.todayJson
        if (today.isNotBlank()) {
            // rejudgePhases returns a new JSON string; an identical string means no phase moved,
            // so nothing is saved.
            val stamped = WidgetRefresh.rejudgePhases(today, nowMin)
            if (stamped != today) {
                store.todayJson = stamped
                store.updatedAt = System.currentTimeMillis()
                changed = true
            }
        }
        if (changed) TodayWidget.refresh(context)
        // Re-arms even when nothing changed, because the next wake time comes from today's data,
        // not from this hop.
        armWidgetTick(context)
    }

    /** 小组件逐分推进：跨日归档 + 重判阶段并重绘，然后排下一分钟。 */
    private fun onWidgetMinute(context: Context) {
        val store = WidgetStore(context)
        if (!WidgetRefreshWorker.hasAnyWidget(context)) return
        store.rollOverToday()
        val nowMin = WidgetRefresh.nowMinutes()
        val today = store.todayJson
        if (today.isNotBlank()) {
            val stamped = WidgetRefresh.rejudgePhases(today, nowMin)
            if (stamped != today) {
                store.todayJson = stamped
                store.updatedAt = System.currentTimeMillis()
            }
            // Redraws every minute while today's data exists, even when the phases are unchanged.
            TodayWidget.refresh(context)
        }
        // Always re-arms; armWidgetMinute itself cancels the alarm when there is no next minute.
        armWidgetMinute(context)
    }

    /**
     * 小组件联网刷新跳（每半小时）：先排下一跳，再用 goAsync 在后台线程里刷新，
     * 完成后放行广播。
     */
    private fun onWidgetData(context: Context) {
        // The application context is used because the work continues on another thread after
        // onReceive returns.
        val app = context.applicationContext
        if (!WidgetRefreshWorker.hasAnyWidget(app)) return
        // The next refresh is armed before the network call, so a hung or failing refresh cannot
        // break the half-hour chain.
        armWidgetData(app)
        val pending = goAsync()
        Thread {
            try {
                WidgetRefreshWorker.refreshNow(app)
            } catch (e: Throwable) {
            }
            // finish() runs after the refresh whatever its outcome, because refresh errors are
            // caught separately above.
            try {
                pending.finish()
            } catch (e: Throwable) {
            }
        }.start()
    }

    /** 用户手点小组件刷新：有组件时提示开始刷新，并在后台线程立即刷新。 */
    private fun onWidgetManualRefresh(context: Context) {
        val app = context.applicationContext
        if (!WidgetRefreshWorker.hasAnyWidget(app)) return
        try {
            // The toast is shown before the work starts; a manual refresh does not re-arm or shift
            // the data alarm.
            Toast.makeText(app, R.string.widget_refresh_started, Toast.LENGTH_SHORT).show()
        } catch (e: Throwable) {
        }
        val pending = goAsync()
        Thread {
            try {
                WidgetRefreshWorker.refreshNow(app)
            } catch (e: Throwable) {
            }
            try {
                pending.finish()
            } catch (e: Throwable) {
            }
        }.start()
    }

    companion object {
        /** 小组件推进跳。 */
        const val ACTION_WIDGET_TICK = "com.alvito.fee.WIDGET_TICK"
        /** 小组件逐分推进跳。 */
        const val ACTION_WIDGET_MINUTE = "com.alvito.fee.WIDGET_MINUTE"
        /** 小组件联网刷新跳（每半小时）。 */
        const val ACTION_WIDGET_DATA = "com.alvito.fee.WIDGET_DATA"
        /** 用户手点小组件刷新。 */
        const val ACTION_WIDGET_REFRESH = "com.alvito.fee.WIDGET_REFRESH_NOW"

        /** 各自排闹钟的 requestCode，互不共享 PendingIntent */
        private const val REQ_WIDGET_TICK = 2
        private const val REQ_WIDGET_MINUTE = 3
        private const val REQ_WIDGET_DATA = 4

        /** 小组件联网刷新的间隔（半小时）。 */
        const val DATA_INTERVAL_MS = 30L * 60_000L

        /** 排下一次小组件联网刷新（半小时后）；没有小组件则不排。 */
        fun armWidgetData(context: Context) {
            val app = context.applicationContext
            try {
                // Returning here skips arming without cancelling, so an alarm already pending
                // stays as it is.
                if (!WidgetRefreshWorker.hasAnyWidget(app)) return
                val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                val pi = PendingIntent.getBroadcast(
                    app,
                    REQ_WIDGET_DATA,
                    Intent(app, AlarmReceiver::class.java).setAction(ACTION_WIDGET_DATA),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // setAndAllowWhileIdle is inexact, so the refresh may fire later than exactly 30
                // minutes, but it needs no exact-alarm permission.
                am.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + DATA_INTERVAL_MS,
                    pi
                )
            } catch (e: Exception) {
            }
        }

        /**
         * 排逐分推进跳：精确到下一个需要的分钟。无下一时刻或无法排精确闹钟时取消已排的跳。
         */
        fun armWidgetMinute(context: Context) {
            try {
                val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                // The PendingIntent is built first so the cancel branches below remove an alarm
                // already armed with the same requestCode and action.
                val pi = PendingIntent.getBroadcast(
                    context,
                    REQ_WIDGET_MINUTE,
                    Intent(context, AlarmReceiver::class.java).setAction(ACTION_WIDGET_MINUTE),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val store = WidgetStore(context)
                val at = WidgetTick.nextMinuteAt(store.rolledTodayJson(), System.currentTimeMillis())
                if (at == null) {
                    am.cancel(pi)
                    return
                }
                // From Android 12, exact alarms need permission; without it the pending hop is
                // cancelled rather than falling back to an inexact alarm.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    am.cancel(pi)
                    return
                }
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } catch (e: Exception) {
            }
        }

        /**
         * 排推进跳：按今日数据算下一个唤醒时刻（EARLY 模式）。无下一时刻或无法排精确闹钟时
         * 取消已排的跳。
         */
        fun armWidgetTick(context: Context) {
            try {
                val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                val pi = PendingIntent.getBroadcast(
                    context,
                    REQ_WIDGET_TICK,
                    Intent(context, AlarmReceiver::class.java).setAction(ACTION_WIDGET_TICK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val store = WidgetStore(context)
                // Apart from EARLY mode and its own requestCode and action, this follows the same
                // steps as armWidgetMinute.
                val at = WidgetTick.nextWakeAt(
                    store.rolledTodayJson(), System.currentTimeMillis(), WidgetTick.WakeMode.EARLY
                )
                if (at == null) {
                    am.cancel(pi)
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    am.cancel(pi)
                    return
                }
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } catch (e: Exception) {
            }
        }

        /**
         * 需要推进时排推进跳和逐分跳；否则只排逐分跳。
         */
        fun ensureWidgetTick(context: Context) {
            val anyWidget = WidgetRefreshWorker.hasAnyWidget(context)
            val store = WidgetStore(context)
            val now = WidgetCommon.nowMinutes()
            // The per-minute alarm is armed on both branches; only the tick alarm depends on
            // needsTick.
            if (!WidgetTick.needsTick(anyWidget, store.rolledTodayJson(), now)) {
                armWidgetMinute(context)
                return
            }
            armWidgetTick(context)
            armWidgetMinute(context)
        }

    }
}
