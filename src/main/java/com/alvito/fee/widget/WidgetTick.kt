/*
 * Turns today's course start and end minutes into upcoming widget wake-up moments, then turns
 * those moments into epoch-millisecond times. momentsOf does the core work. nextWakeAt,
 * nextMinuteAt, wantsMinuteTick, needsTick and shouldKeepTicking all build on it, so they all stop
 * once no moment lies after the current minute. atMinute anchors a minute-of-day to midnight of
 * the day containing now.
 */
package com.alvito.fee.widget

import java.util.Calendar

object WidgetTick {

    data class Moment(val minute: Int, val kind: Kind) {
        // SOON：课前 30 分钟；START：上课；END：下课。
        enum class Kind { SOON, START, END }
    }

    // 调度精度：
    //  - EXACT：在该分钟起始时刻唤醒；
    //  - EARLY：比该分钟起始提前 EARLY_MS 唤醒。
    enum class WakeMode { EXACT, EARLY }

    // 把 todayJson 中的课程起止展开成唤醒时刻（SOON / START / END），
    // 只保留 nowMinutes 之后的，按分钟去重（同一分钟保留先出现的）并按分钟升序排列。
    fun momentsOf(todayJson: String, nowMinutes: Int): List<Moment> =
        WidgetRefresh.courseBounds(todayJson).orEmpty()
            .flatMap { (s, e) ->
                buildList {
                    // A start earlier than 30 minutes after midnight gets no SOON, e.g. start 20
                    // gives -10, which is skipped.
                    if (s != null) {
                        (s - COURSE_HEADS_UP_MIN).takeIf { it >= 0 }?.let { add(Moment(it, Moment.Kind.SOON)) }
                        add(Moment(s, Moment.Kind.START))
                    }
                    // Moments are added in course order, so if one course ends in the minute the
                    // next one starts, distinctBy keeps END.
                    if (e != null) add(Moment(e, Moment.Kind.END))
                }
            }
            .filter { it.minute > nowMinutes }
            .distinctBy { it.minute }
            .sortedBy { it.minute }

    // 下一个唤醒时刻的时间戳；今天已没有后续时刻时返回 null。
    fun nextWakeAt(todayJson: String, now: Long, mode: WakeMode = WakeMode.EXACT): Long? {
        val nowMin = WidgetRefresh.nowMinutes(now)
        // The list is sorted and holds only minutes strictly after nowMin, so the first entry is
        // the earliest later moment.
        val m = momentsOf(todayJson, nowMin).firstOrNull() ?: return null
        return atMinute(now, m.minute, mode)
    }

    // 还有后续时刻时返回下一个整分的时间戳，否则返回 null。
    // 取模先加 60_000L 再取模，保证 now 为负时也向下取整到整分。
    fun nextMinuteAt(todayJson: String, now: Long): Long? =
        if (wantsMinuteTick(todayJson, WidgetRefresh.nowMinutes(now)))
            (now - ((now % 60_000L) + 60_000L) % 60_000L) + 60_000L
        else null

    // 现在之后是否还有唤醒时刻。
    fun wantsMinuteTick(todayJson: String, nowMinutes: Int): Boolean =
        momentsOf(todayJson, nowMinutes).isNotEmpty()

    // now 所在日 0 点起第 minute 分钟的起始时刻；EARLY 时提前 EARLY_MS。
    fun atMinute(now: Long, minute: Int, mode: WakeMode = WakeMode.EXACT): Long {
        // Calendar.getInstance uses the default time zone, so midnight is local midnight.
        val c = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Minute 510 gives midnight plus 30,600,000 ms, which is 08:30. The Long factor keeps the
        // product in Long.
        val t = c.timeInMillis + minute * 60_000L
        // In EARLY mode, 08:30 becomes 08:29:57.
        return if (mode == WakeMode.EARLY) t - EARLY_MS else t
    }

    // 有小部件且之后还有唤醒时刻时才需要定时刷新。
    fun needsTick(hasWidget: Boolean, todayJson: String, nowMinutes: Int): Boolean =
        hasWidget && wantsMinuteTick(todayJson, nowMinutes)

    // 之后还有唤醒时刻时继续定时刷新。
    fun shouldKeepTicking(todayJson: String, nowMinutes: Int): Boolean =
        momentsOf(todayJson, nowMinutes).isNotEmpty()

    // EARLY 模式相对分钟起始的提前量。
    const val EARLY_MS = 3_000L

    /**
     * How many minutes before a course start the SOON moment falls.
     */
    private const val COURSE_HEADS_UP_MIN = 30
}
