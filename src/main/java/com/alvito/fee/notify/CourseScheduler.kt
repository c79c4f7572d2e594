/*
 * Turns the due alert events chosen by AlertConfig into AlarmManager broadcasts aimed at
 * AlarmReceiver, plus the end and per-minute tick alarms that keep a live island going. reschedule
 * is the main entry point: it clears every fire slot, registers one broadcast per due event in
 * slot order, records the count in AlertStore, arms one end alarm per unfinished sid, and then
 * resumes ticks. Fire alarms are keyed by request code alone, while island end and tick alarms
 * share fixed request codes and are told apart by a per-sid data URI. The companion functions take
 * a Context so they can be called without a scheduler instance.
 */
package com.alvito.fee.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.alvito.fee.MainActivity
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.core.AlertEvent
import com.alvito.fee.core.IslandTag

/**
 * 把 [AlertConfig.pick] 选出的事件，**逐条用 AlarmManager 调度**：
 *   wake 渠道走 AlarmClock；其它渠道在允许时用精确闹钟，否则退回 setAndAllowWhileIdle。
 * 每条事件的 requestCode 是确定的 index（0..199）：同一槽位是同一 PendingIntent，FLAG_UPDATE_CURRENT
 * 原地覆盖。reschedule 先取消全部槽位再重建，不会留孤儿闹钟。
 *
 * island 的关闭：
 *   - reschedule 时给所有 end>now 的 island sid 在其 end 布一个 ISLAND_END 闹钟（按 sid 去重）。
 *   - [resumeIslandTicks] 为仍存活的岛注册 ISLAND_TICK 续拍，两者都由 [AlarmReceiver] 接收。
 */
class CourseScheduler(private val ctx: Context, private val store: AlertStore) {

    private val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** 按当前配置重排，返回实际调度条数。 */
    fun reschedule(): Int {
        // now is read once and used both by pick and by the end-time check below, so both see the
        // same instant.
        val now = System.currentTimeMillis()
        val due = AlertConfig.pick(store.payload().events, now)
        // 先取消所有槽位（含已到期的），再只给 due 重新建闹钟 —— 不再出现在 due 中的事件，其旧闹钟也会被清掉。
        for (i in 0 until AlertConfig.MAX_EVENTS) {
            // PendingIntent matching compares action, component and request code but not extras,
            // so a bare intent with the same action finds whatever event was stored in slot i.
            cancel(i, ACTION_FIRE); cancel(i, ACTION_ISLAND_END)
        }
        var n = 0
        // Slots are filled from 0 in the order pick returns; anything past the 200th due event is
        // dropped, so n is at most 200 and equals the number of slots used.
        for (e in due) { if (n >= AlertConfig.MAX_EVENTS) break; scheduleAt(n, e); n++ }
        // The stored count is the number of slots actually filled; for example, 3 due events store
        // 3.
        store.scheduledCount = n
        // 为所有仍未结束的 island 事件在其 end 布「收起」闹钟；多门课共用同一 sid 时只布一个。
        val armedSids = HashSet<String>()
        for (e in due) {
            if (e.end <= now) continue
            if (e.sid.isEmpty()) continue
            if (armedSids.add(e.sid)) armIslandEnd(ctx, e.sid, e.end)
        }
        // 立即为仍存活的岛续上分钟拍。
        resumeIslandTicks()
        return n
    }

    /**
     * 为 [AlertConfig.resumeTargets] 选出、且岛仍存活（[Notifier.islandRemainingMs] 非 null）的事件
     * 注册下一拍 ISLAND_TICK 闹钟。出错时返回 0，否则返回实际续拍条数。
     */
    fun resumeIslandTicks(delayMs: Long = RESUME_DELAY_MS): Int {
        val now = System.currentTimeMillis()
        // The predicate admits only sids for which Notifier still reports a remaining time, so
        // ended or dismissed islands get no further tick.
        val due = try {
            AlertConfig.resumeTargets(store.payload().events, now) { sid ->
                Notifier.islandRemainingMs(ctx, sid) != null
            }
        } catch (e: Exception) {
            // If reading the payload or picking targets throws, nothing is armed and the caller
            // sees 0.
            return 0
        }
        for (tag in due) {
            // Each tag reuses its sid's single tick PendingIntent, so calling this again moves an
            // island's next tick rather than adding a second one.
            armIslandTick(ctx, tag, delayMs)
        }
        return due.size
    }

    /** 一键关闭/清空所有提醒：撤掉在飞 island + 取消全部闹钟槽位 + 清计数 + 清 payload。 */
    fun cancelAll() {
        for (e in store.payload().events) if (e.sid.isNotEmpty()) Notifier.clearIsland(ctx, e.sid)
        // fee 岛每规则一个独立 sid，事件表中没有，按规则键单独撤。
        for (k in AlertConfig.FEE_RULE_KEYS) Notifier.clearIsland(ctx, AlertConfig.feeIslandSid(k))
        // This is the same slot sweep as reschedule, run after every known island has been
        // cleared.
        for (i in 0 until AlertConfig.MAX_EVENTS) { cancel(i, ACTION_FIRE); cancel(i, ACTION_ISLAND_END) }
        store.scheduledCount = 0
        store.payloadJson = ""
    }

    /**
     * UPDATE_CURRENT makes a second registration for the same slot replace the stored extras
     * instead of keeping the first event's.
     */
    private fun piFlags() = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    private fun operation(idx: Int, e: AlertEvent): PendingIntent {
        // Everything the receiver needs to show the notification or island travels in extras,
        // since the receiver gets only this intent.
        val intent = Intent(ctx, AlarmReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra(EXTRA_TITLE, e.title); putExtra(EXTRA_BODY, e.body); putExtra(EXTRA_CHANNEL, e.channel); putExtra(EXTRA_KEY, e.key)
            putExtra(EXTRA_END, e.end); putExtra(EXTRA_SID, e.sid); putExtra(EXTRA_START, e.start); putExtra(EXTRA_PHASE, e.phase)
            putExtra(EXTRA_ISLAND_NAME, e.name)
            // 分段区间展平成 long[] 传给接收端。
            putExtra(EXTRA_SEG, wrapSeg(e.seg)); putExtra(EXTRA_QUIET, e.quiet)
            putExtra(EXTRA_PATH, e.path)
        }
        // Request code idx is the slot; fire intents carry no data URI, so two events put in the
        // same slot resolve to the same PendingIntent.
        return PendingIntent.getBroadcast(ctx, idx, intent, piFlags())
    }

    private fun scheduleAt(idx: Int, e: AlertEvent) {
        val op = operation(idx, e)
        try {
            // wake events use setAlarmClock, which fires even in idle and exposes show as the
            // alarm's info intent, opening MainActivity on top of a cleared task.
            if (e.channel == AlertConfig.CH_WAKE) {
                // 9100 + idx gives each slot its own activity PendingIntent, so one slot's show
                // intent does not overwrite another's.
                val show = PendingIntent.getActivity(ctx, 9100 + idx, Intent(ctx, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                am.setAlarmClock(AlarmManager.AlarmClockInfo(e.at, show), op)
            } else if (canExact()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, op)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, op)
        } catch (se: SecurityException) {
            // If exact or alarm-clock scheduling throws SecurityException, the event is retried as
            // an inexact idle-allowed alarm; a failure there is dropped silently.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, op) } catch (ex: Exception) {}
        }
    }

    /** 取消该槽位上已注册的闹钟；不存在时 no-op。 */
    private fun cancel(idx: Int, action: String) {
        val intent = Intent(ctx, AlarmReceiver::class.java).apply { this.action = action }
        // NO_CREATE returns null instead of creating a PendingIntent, so a slot that was never
        // armed is skipped without side effects.
        val pi = PendingIntent.getBroadcast(ctx, idx, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE) ?: return
        am.cancel(pi); pi.cancel()
    }

    /**
     * Below Android 12 exact alarms need no special access, so only S and later ask
     * canScheduleExactAlarms.
     */
    fun canExact(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()

    companion object {
        const val ACTION_FIRE = "com.alvito.fee.ALARM_FIRE"
        // island 截止时的「收起」广播。
        const val ACTION_ISLAND_END = "com.alvito.fee.ISLAND_END"
        // island 的每分钟续拍，同样由 AlarmReceiver 接收，action 区别于开始 alarm。
        const val ACTION_ISLAND_TICK = "com.alvito.fee.ISLAND_TICK"
        // These extra keys are shared by the fire, end and tick intents.
        const val EXTRA_TITLE = "title"; const val EXTRA_BODY = "body"; const val EXTRA_CHANNEL = "channel"; const val EXTRA_KEY = "key"
        const val EXTRA_END = "end"; const val EXTRA_SID = "sid"; const val EXTRA_START = "start"; const val EXTRA_PHASE = "phase"; const val EXTRA_ISLAND_NAME = "islandName"
        const val EXTRA_SEG = "seg"; const val EXTRA_QUIET = "quiet"; const val EXTRA_PATH = "path"
        // End and tick alarms use one fixed request code each; the per-sid data URI keeps them
        // apart, since intent matching compares data too.
        private const val ISLAND_END_REQ = 0
        private const val ISLAND_TICK_REQ = 1
        /** 岛续拍间隔。 */
        const val ISLAND_TICK_MS = 60_000L
        /** resumeIslandTicks 默认的首拍延迟。 */
        const val RESUME_DELAY_MS = 1_000L

        /** 区间列表展平成 [first0, last0, first1, last1, ...]。 */
        fun wrapSeg(seg: List<LongRange>): LongArray {
            // Each range takes two entries; for example, [10..20, 30..40] becomes [10, 20, 30,
            // 40].
            val out = LongArray(seg.size * 2)
            for (i in 0 until seg.size) {
                out[i * 2] = seg[i].first
                out[i * 2 + 1] = seg[i].last
            }
            return out
        }

        /** [wrapSeg] 的逆操作；长度不足 4、为奇数或含非法区间时返回空列表。 */
        fun unwrapSeg(arr: LongArray?): List<LongRange> {
            // At least two pairs are needed, so a single flattened range like [10, 20] yields an
            // empty list, while [10, 20, 30, 40] yields [10..20, 30..40].
            if (arr == null || arr.size < 4 || arr.size % 2 != 0) return emptyList()
            val out = ArrayList<LongRange>(arr.size / 2)
            var i = 0
            while (i < arr.size) {
                val first = arr[i]
                val last = arr[i + 1]
                // One bad pair discards the whole list: a start of 0 or less, or an end not above
                // its start such as [10, 10], returns empty.
                if (first <= 0L || last <= first) return emptyList()
                out.add(LongRange(first, last))
                i += 2
            }
            return out
        }

        private fun am(context: Context): AlarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        private fun canExact(context: Context): Boolean {
            val manager = am(context)
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()
        }

        // data 带上 sid，使不同 sid 的 PendingIntent 互不覆盖。
        private fun islandEndIntent(context: Context, sid: String): Intent =
            Intent(context, AlarmReceiver::class.java).apply {
                action = ACTION_ISLAND_END
                // Encoding the sid keeps characters like a slash from altering the URI path, so
                // each sid maps to one URI.
                data = Uri.parse("zcst://island/" + Uri.encode(sid))
                putExtra(EXTRA_SID, sid)
            }

        fun armIslandEnd(context: Context, sid: String, end: Long) {
            // A blank sid or an end already past arms nothing, so direct callers get the same rule
            // that reschedule applies.
            if (sid.isEmpty() || end <= System.currentTimeMillis()) return
            try {
                // With UPDATE_CURRENT, arming the same sid again moves its single end alarm to the
                // new time.
                val pi = PendingIntent.getBroadcast(context, ISLAND_END_REQ, islandEndIntent(context, sid),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val manager = am(context)
                try {
                    if (canExact(context)) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end, pi)
                    else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end, pi)
                } catch (se: SecurityException) {
                    // If exact scheduling is refused with SecurityException, an inexact alarm is
                    // set at the same end time; any other failure is swallowed by the outer catch.
                    manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end, pi)
                }
            } catch (e: Exception) {}
        }

        fun disarmIslandEnd(context: Context, sid: String) {
            if (sid.isEmpty()) return
            // Matching ignores extras, so rebuilding the intent from the sid alone finds the alarm
            // armed by armIslandEnd.
            val pi = PendingIntent.getBroadcast(context, ISLAND_END_REQ, islandEndIntent(context, sid),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE) ?: return
            am(context).cancel(pi)
            pi.cancel()
        }

        private fun islandTickIntent(
            context: Context,
            sid: String,
            name: String = "",
            start: Long = 0L,
            end: Long = 0L,
            body: String = "",
            phase: String = "",
            seg: LongArray = LongArray(0),
        ): Intent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_ISLAND_TICK
            // A different URI path from the end alarm keeps the tick and end intents for one sid
            // from ever matching each other.
            data = Uri.parse("zcst://island-tick/" + Uri.encode(sid))
            putExtra(EXTRA_SID, sid)
            putExtra(EXTRA_ISLAND_NAME, name)
            putExtra(EXTRA_START, start)
            putExtra(EXTRA_END, end)
            putExtra(EXTRA_BODY, body)
            putExtra(EXTRA_PHASE, phase)
            putExtra(EXTRA_SEG, seg)
        }

        fun armIslandTick(context: Context, tag: IslandTag, delayMs: Long = ISLAND_TICK_MS) {
            // No tick is armed for a blank sid or for an island whose end has passed, so the tick
            // chain stops once end is reached.
            if (tag.sid.isBlank()) return
            val now = System.currentTimeMillis()
            if (tag.end <= now) return
            val pi: PendingIntent
            val at: Long
            val manager: AlarmManager
            try {
                // A failure while building the intent or getting the manager returns before
                // anything is scheduled.
                pi = PendingIntent.getBroadcast(context, ISLAND_TICK_REQ,
                    islandTickIntent(context, tag.sid, tag.name, tag.start, tag.end, tag.body, tag.phase, wrapSeg(tag.seg)),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                // The delay is floored at one second; for example, a delayMs of 0 or less still
                // fires one second from now.
                at = now + delayMs.coerceAtLeast(1_000L)
                manager = am(context)
            } catch (e: Exception) {
                return
            }
            try {
                try {
                    if (canExact(context)) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                    else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                } catch (se: SecurityException) {
                    manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                }
            } catch (e: Exception) {}
        }

        fun disarmIslandTick(context: Context, sid: String) {
            if (sid.isEmpty()) return
            // Only the sid goes into this intent; the default extras do not matter because
            // matching ignores them.
            val pi = PendingIntent.getBroadcast(context, ISLAND_TICK_REQ, islandTickIntent(context, sid),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE) ?: return
            am(context).cancel(pi)
            pi.cancel()
        }
    }
}
