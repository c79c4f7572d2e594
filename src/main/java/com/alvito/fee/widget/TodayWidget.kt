/*
 * Renders the home-screen widget that lists today's courses as RemoteViews, one independent build
 * per widget id. build() applies theme, click handlers and a size-derived plan first, then reads
 * the stored raw text from WidgetStore, re-judges each course's phase against the current minute,
 * parses it and picks one of four outcomes: guide (no data), stale (data for another day),
 * no-class, or course rows. Each row gets text sizes from the plan, a colour from the course name,
 * and a state colour and badge. onUpdate swallows errors per widget and falls back to a plain
 * guide view. Enabling the first widget arms the alarms and kicks the refresh worker.
 */
package com.alvito.fee.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RemoteViews
import com.alvito.fee.R
import com.alvito.fee.notify.AlarmReceiver
import com.alvito.fee.notify.WidgetRefreshWorker
import kotlin.math.roundToInt

/**
 * 今日课程桌面小组件。
 */
class TodayWidget : AppWidgetProvider() {

    /**
     * Each id is handled on its own: if build throws, the fallback layout is pushed instead, and
     * if that also throws the id is skipped so the remaining ids still update. The worker is
     * kicked once, after the loop, whatever happened to the ids.
     */
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            try {
                mgr.updateAppWidget(id, build(context, id))
            } catch (_: Exception) {
                try { mgr.updateAppWidget(id, fallback(context, id)) } catch (_: Exception) {}
            }
        }
        try { WidgetRefreshWorker.kick(context) } catch (_: Exception) {}
    }

    /**
     * The plan depends on widget size, so a resize needs a full rebuild; on failure the previously
     * shown views stay in place.
     */
    override fun onAppWidgetOptionsChanged(context: Context, mgr: AppWidgetManager, id: Int, newOptions: Bundle) {
        try { mgr.updateAppWidget(id, build(context, id)) } catch (_: Exception) {}
    }

    /**
     * All three calls share one try, so if an earlier call throws, the later ones are skipped for
     * this enable.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        try {
            AlarmReceiver.ensureWidgetTick(context)
            AlarmReceiver.armWidgetData(context)
            WidgetRefreshWorker.kick(context)
        } catch (_: Exception) {}
    }

    companion object {
        /**
         * Uses the application context so the caller's context is not held by the refresh.
         */
        fun refresh(context: Context) {
            WidgetCommon.refreshAll(context.applicationContext, TodayWidget::class.java)
        }

        /**
         * Shows the guide text without reading the store, yet still wires the open and refresh
         * taps so the user can recover from a broken build.
         */
        private fun fallback(context: Context, id: Int): RemoteViews {
            val v = RemoteViews(context.packageName, R.layout.widget_today)
            WidgetCommon.applyTheme(context, v, R.id.widget_today_root, R.id.widget_today_title)
            v.setViewVisibility(R.id.widget_today_list, View.GONE)
            v.setViewVisibility(R.id.widget_today_empty, View.VISIBLE)
            v.setTextViewText(
                R.id.widget_today_empty_title,
                context.getString(R.string.widget_today_guide)
            )
            v.setTextViewText(
                R.id.widget_today_empty_sub,
                context.getString(R.string.widget_today_guide_sub)
            )
            v.setOnClickPendingIntent(R.id.widget_today_root, WidgetCommon.openApp(context, id))
            v.setOnClickPendingIntent(R.id.widget_today_refresh, WidgetCommon.refreshNow(context, id))
            return v
        }

        /**
         * Theme, click intents and plan are applied before any early return, so the guide and
         * stale views are also sized and tappable.
         */
        fun build(context: Context, id: Int): RemoteViews {
            val v = RemoteViews(context.packageName, R.layout.widget_today)
            WidgetCommon.applyTheme(context, v, R.id.widget_today_root, R.id.widget_today_title)
            v.setOnClickPendingIntent(R.id.widget_today_root, WidgetCommon.openApp(context, id))
            v.setOnClickPendingIntent(R.id.widget_today_refresh, WidgetCommon.refreshNow(context, id))

            val store = WidgetStore(context)
            val size = WidgetCommon.sizeOf(context, id)
            // 先按尺寸定计划，再出行。
            val plan = WidgetCommon.planForCoursesPlan(size)
            applyPlan(context, v, plan, size)

            val raw = store.rolledTodayJson()
            // A blank store means nothing has been written yet; guide also clears the date header.
            if (raw.isBlank()) return guide(context, v)
            // Phases are recomputed from the current minute rather than trusted from the stored
            // text, so a course stored as upcoming can show as in progress or done without new
            // data.
            val data = WidgetRefresh.rejudgePhases(raw, WidgetRefresh.nowMinutes())
            val day = WidgetData.parseTodayCourses(data)

            // 数据不是今天的就不显示，免得读到别的日子的课。
            if (day.isStale(WidgetCommon.todayDate(), WidgetCommon.todayIndex())) return stale(context, v)

            // The header is set before the empty check so a day with no classes still shows its
            // date and week.
            v.setTextViewText(R.id.widget_today_date, headerText(day))

            if (day.courses.isEmpty()) {
                emptyNoClass(context, v)
                return v
            }

            // display() is given the row limit for this widget id, so shown may hold fewer courses
            // than the day.
            val shown = day.display(WidgetCommon.maxRows(context, id))
            // Clears the list container so only the rows added below appear in it.
            v.removeAllViews(R.id.widget_today_list)
            // 按实际行数把行高摊到可用高度上。
            val rowDp = WidgetCommon.rowDpToFill(size.hDp, plan.rowDp, shown.size)
            shown.forEach { c -> v.addView(R.id.widget_today_list, courseRow(context, c, plan, size, rowDp)) }
            v.setViewVisibility(R.id.widget_today_empty, View.GONE)
            v.setViewVisibility(R.id.widget_today_list, View.VISIBLE)

            // 还有几节课没显出来（行数装不下）。
            val pending = shown.count { !it.done }
            // Example: if day.pending() holds 5 courses and 2 of the 3 shown rows are not done,
            // hidden is 3 and the more label is formatted with 3; at 0 or below the label is
            // hidden.
            val hidden = day.pending().size - pending
            if (hidden > 0) {
                v.setTextViewText(R.id.widget_today_more, context.getString(R.string.widget_more_fmt, hidden))
                v.setViewVisibility(R.id.widget_today_more, View.VISIBLE)
            } else {
                v.setViewVisibility(R.id.widget_today_more, View.GONE)
            }
            return v
        }

        /**
         * 把计划施于静态节点：标题/日期/更多/空提示的字号、四向内边距。
         * 行上的字号与行高由 [courseRow] 套。
         */
        private fun applyPlan(
            context: Context,
            v: RemoteViews,
            plan: WidgetCommon.Plan,
            size: WidgetCommon.Size,
        ) {
            // Title, date, more label and empty texts are sized here; row texts are sized per row
            // in courseRow.
            v.setTextViewTextSize(R.id.widget_today_title, TypedValue.COMPLEX_UNIT_SP, plan.titleSp)
            v.setTextViewTextSize(R.id.widget_today_date, TypedValue.COMPLEX_UNIT_SP, plan.metaSp)
            v.setTextViewTextSize(R.id.widget_today_more, TypedValue.COMPLEX_UNIT_SP, plan.metaSp)
            v.setTextViewTextSize(R.id.widget_today_empty_title, TypedValue.COMPLEX_UNIT_SP, plan.courseSp)
            v.setTextViewTextSize(R.id.widget_today_empty_sub, TypedValue.COMPLEX_UNIT_SP, plan.roomSp)
            v.setViewPadding(
                R.id.widget_today_root,
                dp(context, plan.padH), dp(context, plan.padV),
                dp(context, plan.padH), dp(context, plan.padV),
            )
            // 列表内容竖直居中。
            v.setInt(R.id.widget_today_list, "setGravity", Gravity.CENTER_VERTICAL)
        }

        /**
         * Converts dp to pixels with rounding; 8dp at density 2.75 gives 22px.
         */
        private fun dp(context: Context, v: Int): Int =
            (v * context.resources.displayMetrics.density).roundToInt()

        /** 如"03-13 · 第 11 周"，挑着有的说。 */
        private fun headerText(day: WidgetData.Today): String {
            // A date of at least ten characters in year-month-day form loses its first five
            // characters, leaving month-day; a week of 0 or less is omitted, and with neither part
            // the header is an empty string.
            val parts = ArrayList<String>(2)
            if (day.date.length >= 10) parts.add(day.date.substring(5))
            if (day.week > 0) parts.add("第 ${day.week} 周")
            return parts.joinToString(" · ")
        }

        // --- 行 ---------------------------------------------------------

        private fun courseRow(
            context: Context,
            c: WidgetData.Course,
            plan: WidgetCommon.Plan,
            size: WidgetCommon.Size,
            rowDp: Int,
        ): RemoteViews {
            // Each course gets its own RemoteViews inflated from the row layout and added as a
            // child of the list.
            val row = RemoteViews(context.packageName, R.layout.widget_course_row)
            // 行上的字号取自计划。
            row.setTextViewTextSize(R.id.widget_row_name, TypedValue.COMPLEX_UNIT_SP, plan.courseSp)
            row.setTextViewTextSize(R.id.widget_row_room, TypedValue.COMPLEX_UNIT_SP, plan.roomSp)
            row.setTextViewTextSize(R.id.widget_row_start, TypedValue.COMPLEX_UNIT_SP, plan.roomSp)
            row.setTextViewTextSize(R.id.widget_row_end, TypedValue.COMPLEX_UNIT_SP, plan.metaSp)
            row.setTextViewTextSize(R.id.widget_row_badge, TypedValue.COMPLEX_UNIT_SP, plan.badgeSp)
            // 色条与行高都按 [rowDp] 定。
            row.setViewLayoutHeight(R.id.widget_row_bar, barDp(rowDp).toFloat(), TypedValue.COMPLEX_UNIT_DIP)
            row.setViewLayoutHeight(R.id.widget_row, rowDp.toFloat(), TypedValue.COMPLEX_UNIT_DIP)
            row.setTextViewText(R.id.widget_row_name, c.name)
            row.setTextViewText(R.id.widget_row_start, c.start)
            row.setTextViewText(R.id.widget_row_end, c.end)
            // 没有教室就隐藏教室一栏。
            if (c.room.isNotEmpty()) {
                row.setTextViewText(R.id.widget_row_room, c.room)
                row.setViewVisibility(R.id.widget_row_room, View.VISIBLE)
            } else {
                row.setViewVisibility(R.id.widget_row_room, View.GONE)
            }

            // 按课名着色，同名课同色；下面按状态的分支可再覆盖。
            row.setInt(R.id.widget_row_bar, "setBackgroundColor",
                WidgetCommon.colorOf(WidgetCommon.hueFor(c.name)))

            // 按状态再着色并设徽标。
            when (c.state) {
                // Finished courses mute every text and the bar to the done colour, hiding the
                // name-based hue.
                WidgetData.Phase.DONE -> {
                    val muted = doneColor(context)
                    row.setTextColor(R.id.widget_row_name, muted)
                    row.setTextColor(R.id.widget_row_room, muted)
                    row.setTextColor(R.id.widget_row_start, muted)
                    row.setTextColor(R.id.widget_row_end, muted)
                    row.setInt(R.id.widget_row_bar, "setBackgroundColor", muted)
                    badge(context, row, badgeForm(c.name, WidgetData.Phase.DONE, plan, size), plan,
                        R.color.widget_done_fg, R.drawable.widget_pill_done)
                }

                // An ongoing course recolours only the name and the bar; room and times keep their
                // layout colours.
                WidgetData.Phase.NOW -> {
                    row.setTextColor(R.id.widget_row_name, colorOf(context, R.color.widget_now_fg))
                    row.setInt(R.id.widget_row_bar, "setBackgroundColor",
                        colorOf(context, R.color.widget_now_fg))
                    badge(context, row, badgeForm(c.name, WidgetData.Phase.NOW, plan, size), plan,
                        R.color.widget_now_fg, R.drawable.widget_pill_now)
                }

                // An upcoming course keeps the name-based colours and only gains a badge.
                WidgetData.Phase.SOON -> {
                    badge(context, row, badgeForm(c.name, WidgetData.Phase.SOON, plan, size), plan,
                        R.color.widget_soon_fg, R.drawable.widget_pill_soon)
                }

                // Courses not yet near get no badge, keeping the default text and bar colours.
                WidgetData.Phase.PENDING -> {
                    row.setViewVisibility(R.id.widget_row_badge, View.GONE)
                }
            }
            return row
        }

        /**
         * 设徽标：文字、字号、颜色、胶囊底、内边距。
         */
        private fun badge(
            context: Context,
            row: RemoteViews,
            form: WidgetCommon.BadgeForm?,
            plan: WidgetCommon.Plan,
            fgColor: Int,
            pillRes: Int,
        ) {
            // 没有徽形就隐藏徽标。
            if (form == null) {
                // A null form from WidgetCommon.badgeForm means no badge fits or applies, so the
                // view is hidden rather than left with layout text.
                row.setViewVisibility(R.id.widget_row_badge, View.GONE)
                return
            }
            // 符号徽字号放大一些且不留内边距；文字徽左右各留 7dp。
            val sp = if (form.symbol) (plan.badgeSp * WidgetCommon.SYM_RATIO).toFloat() else plan.badgeSp
            val padPx = Math.round((if (form.symbol) WidgetCommon.SYM_PAD_DP else WidgetCommon.BADGE_PAD_DP) *
                context.resources.displayMetrics.density).toInt()
            row.setTextViewText(R.id.widget_row_badge, form.text)
            row.setTextViewTextSize(R.id.widget_row_badge, TypedValue.COMPLEX_UNIT_SP, sp)
            row.setTextColor(R.id.widget_row_badge, colorOf(context, fgColor))
            row.setInt(R.id.widget_row_badge, "setBackgroundResource", pillRes)
            row.setViewPadding(R.id.widget_row_badge, padPx, 0, padPx, 0)
            row.setViewVisibility(R.id.widget_row_badge, View.VISIBLE)
        }

        /**
         * Forwards to WidgetCommon.badgeForm unchanged; a null result makes badge() hide the view.
         */
        private fun badgeForm(
            name: String,
            phase: WidgetData.Phase,
            plan: WidgetCommon.Plan,
            size: WidgetCommon.Size,
        ): WidgetCommon.BadgeForm? = WidgetCommon.badgeForm(name, phase, plan, size)

        private fun midDp(plan: WidgetCommon.Plan, size: WidgetCommon.Size): Double =
            WidgetCommon.midDp(plan, size)

        private fun textW(text: String, sp: Double): Double = WidgetCommon.textW(text, sp)

        /**
         * Resolves a colour resource id to its ARGB int for the current theme.
         */
        private fun colorOf(context: Context, resId: Int): Int =
            context.getColor(resId)

        private fun doneColor(context: Context): Int {
            return context.getColor(R.color.widget_done)
        }

        /**
         * Used when the store holds no data; the date header is blanked because there is no day to
         * describe.
         */
        private fun guide(context: Context, v: RemoteViews): RemoteViews {
            v.setViewVisibility(R.id.widget_today_list, View.GONE)
            v.setViewVisibility(R.id.widget_today_more, View.GONE)
            v.setViewVisibility(R.id.widget_today_empty, View.VISIBLE)
            v.setTextViewText(R.id.widget_today_empty_title, context.getString(R.string.widget_today_guide))
            v.setTextViewText(R.id.widget_today_empty_sub, context.getString(R.string.widget_today_guide_sub))
            v.setTextViewText(R.id.widget_today_date, "")
            return v
        }

        /**
         * Used when the stored data belongs to another day; the date view is not set here, since
         * build returns before writing the header.
         */
        private fun stale(context: Context, v: RemoteViews): RemoteViews {
            v.setViewVisibility(R.id.widget_today_list, View.GONE)
            v.setViewVisibility(R.id.widget_today_more, View.GONE)
            v.setViewVisibility(R.id.widget_today_empty, View.VISIBLE)
            v.setTextViewText(R.id.widget_today_empty_title, context.getString(R.string.widget_today_stale))
            v.setTextViewText(R.id.widget_today_empty_sub, context.getString(R.string.widget_today_stale_sub))
            return v
        }

        /**
         * Reached after the header is set, so the date and week stay visible above the no-class
         * message; the more label is hidden as there is nothing to count.
         */
        private fun emptyNoClass(context: Context, v: RemoteViews) {
            v.setViewVisibility(R.id.widget_today_list, View.GONE)
            v.setViewVisibility(R.id.widget_today_more, View.GONE)
            v.setViewVisibility(R.id.widget_today_empty, View.VISIBLE)
            v.setTextViewText(R.id.widget_today_empty_title, context.getString(R.string.widget_today_none))
            v.setTextViewText(R.id.widget_today_empty_sub, context.getString(R.string.widget_today_none_sub))
        }

        /** 色条比行高矮 12dp。 */
        private fun barDp(rowDp: Int): Int = rowDp - 12
    }
}
