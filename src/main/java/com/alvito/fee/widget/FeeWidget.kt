/*
 * Renders the fee home-screen widget from data read through WidgetStore. The widget does no
 * fetching of its own and only kicks WidgetRefreshWorker to refresh that store. Every render goes
 * through build, which creates a fresh RemoteViews, wires the open-app and refresh taps, and sizes
 * text and padding for the widget's current dimensions. It then picks one of three states: guide
 * text when nothing is stored, a "none" message when the stored JSON parses to an empty fee, or
 * the filled view. The filled view shows either up to three item rows or a single total, plus the
 * last-updated time.
 */
package com.alvito.fee.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.alvito.fee.R
import com.alvito.fee.notify.AlarmReceiver
import com.alvito.fee.notify.WidgetRefreshWorker
import kotlin.math.roundToInt

/**
 * 水电费桌面小部件。只读本地缓存（由 [WidgetRefreshWorker] 拉取后写入），
 * 按电/冷水/热水分项显示余额与预计可用天数。
 */
class FeeWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Each id gets its own try, so a render error on one instance still lets the remaining ids
        // update.
        for (id in ids) {
            try {
                // If build throws, fallback still leaves the user a working widget with the guide
                // text and both tap targets; any error from the fallback itself is dropped.
                manager.updateAppWidget(id, build(context, id))
            } catch (e: Exception) {
                // 主渲染失败时改用兜底视图。
                try { manager.updateAppWidget(id, fallback(context, id)) } catch (_: Exception) {}
            }
        }
        // The refresh request comes after all views are pushed, so the widget first shows whatever
        // is cached. A scheduling error is swallowed so the update callback never fails.
        try { WidgetRefreshWorker.kick(context) } catch (_: Exception) {}
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        try {
            // Runs when the first instance of this widget is placed: it arms the data alarm and
            // asks for an immediate refresh. Either call failing is ignored.
            AlarmReceiver.armWidgetData(context)
            WidgetRefreshWorker.kick(context)
        } catch (_: Exception) {}
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // A resize changes what sizeOf reports, so the whole view is rebuilt to pick a new text
        // and padding plan. Unlike onUpdate, there is no fallback here if the build fails.
        try { manager.updateAppWidget(appWidgetId, build(context, appWidgetId)) } catch (_: Exception) {}
    }

    companion object {
        // 每个分项列的控件 id：圆点 / 项名 / 余额 / 单位 / 天数。
        private val COL_IDS = arrayOf(
            intArrayOf(R.id.widget_fee_dot1, R.id.widget_fee_name1, R.id.widget_fee_v1, R.id.widget_fee_u1, R.id.widget_fee_d1),
            intArrayOf(R.id.widget_fee_dot2, R.id.widget_fee_name2, R.id.widget_fee_v2, R.id.widget_fee_u2, R.id.widget_fee_d2),
            intArrayOf(R.id.widget_fee_dot3, R.id.widget_fee_name3, R.id.widget_fee_v3, R.id.widget_fee_u3, R.id.widget_fee_d3),
        )
        /**
         * Row index i must match COL_IDS index i. fillItems hides or shows the row and fills its
         * columns using the same index.
         */
        private val ROW_IDS = intArrayOf(R.id.widget_fee_row1, R.id.widget_fee_row2, R.id.widget_fee_row3)

        /** 分项固定展示顺序：电 → 冷水 → 热水；未识别的填入剩余空位。 */
        private val KEY_ORDER = listOf("electricity", "cold_water", "hot_water")

        /** 刷新所有本类小部件。 */
        fun refresh(context: Context) {
            // Uses the application context so that a short-lived caller context is not held.
            WidgetCommon.refreshAll(context.applicationContext, FeeWidget::class.java)
        }

        /** 兜底视图：只显示引导文案和点击入口。 */
        private fun fallback(context: Context, appWidgetId: Int): RemoteViews {
            // The fallback does not read WidgetStore or parse anything, so it has no data step
            // that could fail.
            val v = RemoteViews(context.packageName, R.layout.widget_fee)
            WidgetCommon.applyTheme(context, v, R.id.widget_fee_root, R.id.widget_fee_title)
            v.setViewVisibility(R.id.widget_fee_body, View.GONE)
            v.setViewVisibility(R.id.widget_fee_room, View.GONE)
            v.setViewVisibility(R.id.widget_fee_empty, View.VISIBLE)
            v.setTextViewText(R.id.widget_fee_empty_title, context.getString(R.string.widget_fee_guide))
            v.setTextViewText(R.id.widget_fee_empty_sub, context.getString(R.string.widget_fee_guide_sub))
            v.setOnClickPendingIntent(R.id.widget_fee_root, WidgetCommon.openApp(context, appWidgetId))
            v.setOnClickPendingIntent(R.id.widget_fee_refresh, WidgetCommon.refreshNow(context, appWidgetId))
            return v
        }

        fun build(context: Context, appWidgetId: Int): RemoteViews {
            val v = RemoteViews(context.packageName, R.layout.widget_fee)
            WidgetCommon.applyTheme(context, v, R.id.widget_fee_root, R.id.widget_fee_title)
            // The click targets and size plan are applied before the data checks, so the guide and
            // none views returned early also get them.
            v.setOnClickPendingIntent(R.id.widget_fee_root, WidgetCommon.openApp(context, appWidgetId))
            v.setOnClickPendingIntent(R.id.widget_fee_refresh, WidgetCommon.refreshNow(context, appWidgetId))

            // 按当前尺寸选取字号与内边距
            applyPlan(context, v, WidgetCommon.planForFee(WidgetCommon.sizeOf(context, appWidgetId)))

            val data = WidgetStore(context)
            // A blank cache means no data has been written yet, which differs from data that
            // parses to nothing in the next check.
            if (data.feeJson.isBlank()) return guide(context, v)
            val fee = WidgetData.parseFee(data.feeJson)
            if (fee.isEmpty()) return none(context, v)

            if (fee.room.isNotEmpty()) {
                v.setTextViewText(R.id.widget_fee_room, fee.room)
                v.setViewVisibility(R.id.widget_fee_room, View.VISIBLE)
            } else {
                v.setViewVisibility(R.id.widget_fee_room, View.GONE)
            }
            // The empty-state panel is hidden here because the room header and fee content follow
            // on every remaining path.
            v.setViewVisibility(R.id.widget_fee_empty, View.GONE)

            // Only one of body or total is visible at a time; the other is explicitly set to GONE.
            if (fee.hasBreakdown()) {
                v.setViewVisibility(R.id.widget_fee_body, View.VISIBLE)
                v.setViewVisibility(R.id.widget_fee_total, View.GONE)
                fillItems(context, v, fee)
            } else {
                // 没有分项时只显示总额。
                v.setViewVisibility(R.id.widget_fee_body, View.GONE)
                v.setViewVisibility(R.id.widget_fee_total, View.VISIBLE)
                fillTotal(context, v, fee)
            }

            // An empty result from hhmm hides the timestamp line instead of showing a format with
            // no time.
            val hm = WidgetCommon.hhmm(data.updatedAt)
            if (hm.isNotEmpty()) {
                v.setTextViewText(R.id.widget_fee_updated, context.getString(R.string.widget_updated_fmt, hm))
                v.setViewVisibility(R.id.widget_fee_updated, View.VISIBLE)
            } else {
                v.setViewVisibility(R.id.widget_fee_updated, View.GONE)
            }
            return v
        }

        /** 把字号设到所有文字控件（含隐藏列），并设置根布局内边距。 */
        private fun applyPlan(context: Context, v: RemoteViews, plan: WidgetCommon.FeePlan) {
            v.setTextViewTextSize(R.id.widget_fee_title, TypedValue.COMPLEX_UNIT_SP, plan.titleSp)
            v.setTextViewTextSize(R.id.widget_fee_room, TypedValue.COMPLEX_UNIT_SP, plan.nameSp)
            v.setTextViewTextSize(R.id.widget_fee_updated, TypedValue.COMPLEX_UNIT_SP, plan.smallSp)
            v.setTextViewTextSize(R.id.widget_fee_empty_title, TypedValue.COMPLEX_UNIT_SP, plan.nameSp)
            v.setTextViewTextSize(R.id.widget_fee_empty_sub, TypedValue.COMPLEX_UNIT_SP, plan.smallSp)
            // Sizes go onto every column, even rows that fillItems may hide later, so any row that
            // ends up visible already has the planned size.
            for (c in COL_IDS) {
                v.setTextViewTextSize(c[1], TypedValue.COMPLEX_UNIT_SP, plan.nameSp)   // 项名
                v.setTextViewTextSize(c[2], TypedValue.COMPLEX_UNIT_SP, plan.valueSp)  // 余额
                v.setTextViewTextSize(c[3], TypedValue.COMPLEX_UNIT_SP, plan.unitSp)   // 单位
                v.setTextViewTextSize(c[4], TypedValue.COMPLEX_UNIT_SP, plan.smallSp)  // 天数
            }
            v.setTextViewTextSize(R.id.widget_fee_total_value, TypedValue.COMPLEX_UNIT_SP, plan.valueSp)
            v.setTextViewTextSize(R.id.widget_fee_total_unit, TypedValue.COMPLEX_UNIT_SP, plan.smallSp)
            v.setTextViewTextSize(R.id.widget_fee_total_label, TypedValue.COMPLEX_UNIT_SP, plan.nameSp)
            // Example: padH 12 at density 2.75 gives 33.0, which rounds to 33 px on the left and
            // right.
            val h = dp(context, plan.padH)
            val vpad = dp(context, plan.padV)
            v.setViewPadding(R.id.widget_fee_root, h, vpad, h, vpad)
        }

        /** dp → px（RemoteViews.setViewPadding 只接 px）。 */
        private fun dp(context: Context, v: Int): Int =
            (v * context.resources.displayMetrics.density).roundToInt()

        private fun fillTotal(context: Context, v: RemoteViews, fee: WidgetData.Fee) {
            v.setTextViewText(R.id.widget_fee_total_value, WidgetData.fmtBalance(fee.balance))
            v.setTextViewText(R.id.widget_fee_total_label, fee.label)
            // A null from daysText means there is no days estimate to show, so the days view is
            // hidden.
            val days = WidgetData.daysText(fee.daysLeft)
            if (days != null) {
                v.setTextViewText(R.id.widget_fee_total_days, days)
                v.setViewVisibility(R.id.widget_fee_total_days, View.VISIBLE)
            } else {
                v.setViewVisibility(R.id.widget_fee_total_days, View.GONE)
            }
        }

        /** 行前圆点颜色：按电 / 冷水 / 热水区分，其余用暗色。 */
        private fun dotColor(key: String): Int = when (key) {
            "electricity" -> R.color.widget_c_elec
            "cold_water" -> R.color.widget_c_cold
            "hot_water" -> R.color.widget_c_hot
            else -> R.color.widget_dim
        }

        /**
         * 填充最多 3 个分项列（电 / 冷水 / 热水）；没有对应分项的行隐藏。
         */
        private fun fillItems(context: Context, v: RemoteViews, fee: WidgetData.Fee) {
            // 已识别 key 按固定顺序先占槽；key 不识别或重复的按原顺序补空槽。
            val slots = arrayOfNulls<WidgetData.FeeItem>(COL_IDS.size)
            // Example: items [hot_water, electricity, gas, electricity] put electricity in slot 0
            // and hot_water in slot 2. rest becomes [gas, electricity]. Slot 1 gets gas, and the
            // second electricity is never shown because no slot is left.
            val rest = ArrayList<WidgetData.FeeItem>()
            for (item in fee.items) {
                val k = KEY_ORDER.indexOf(item.key)
                // The k index works as a slot index, so KEY_ORDER must not be longer than COL_IDS.
                if (k >= 0 && slots[k] == null) slots[k] = item else rest.add(item)
            }
            var r = 0
            for (i in slots.indices) {
                // Slots are filled in slot order from rest in its original order. Items left over
                // after all slots are full are dropped.
                if (slots[i] == null && r < rest.size) {
                    slots[i] = rest[r]
                    r++
                }
            }
            for (i in COL_IDS.indices) {
                val cols = COL_IDS[i]
                val row = ROW_IDS[i]
                val item = slots[i]
                // An unfilled slot hides its whole row, so fewer than three items leave fewer rows
                // visible.
                if (item == null) {
                    v.setViewVisibility(row, View.GONE)
                    continue
                }
                v.setViewVisibility(row, View.VISIBLE)
                // The dot is colored with setBackgroundColor called by name through RemoteViews,
                // using the resolved color value rather than the resource id.
                v.setInt(cols[0], "setBackgroundColor", colorOf(context, dotColor(item.key)))
                v.setTextViewText(cols[1], WidgetData.itemShort(item.label))
                v.setTextViewText(cols[2], WidgetData.fmtBalance(item.value))
                v.setTextViewText(cols[3], WidgetData.unitShort(item.unit))
                v.setTextColor(cols[2], colorOf(context, itemValueColor(item)))

                // daysText only decides whether any days text appears. The wording comes from the
                // branch below.
                if (WidgetData.daysText(item.daysLeft) != null) {
                    val text =
                        if (item.daysLeft != null && item.daysLeft < 1) {
                            context.getString(R.string.widget_fee_days_urgent)
                        } else {
                            context.getString(R.string.widget_fee_item_days_fmt, WidgetData.fmtDaysShort(item.daysLeft))
                        }
                    v.setTextViewText(cols[4], text)
                    v.setViewVisibility(cols[4], View.VISIBLE)
                } else {
                    v.setViewVisibility(cols[4], View.GONE)
                }
            }
        }

        /** 余额值着色：按 30 天基准占比，低于 20% 用警示色。 */
        private fun itemValueColor(item: WidgetData.FeeItem): Int {
            val d = item.daysLeft
            // Missing, infinite or NaN estimates keep the normal title color, since no meaningful
            // ratio can be formed.
            if (d == null || d.isInfinite() || d.isNaN()) return R.color.widget_title
            // Example: 5 days gives 0.167, which is under 0.2, so the warning color is used. 6
            // days gives exactly 0.2, which keeps the title color. Negative days clamp to 0 and
            // warn. In effect, the threshold is fewer than 6 days.
            val ratio = (d / WidgetCommon.WARN_FULL_DAYS).coerceIn(0.0, 1.0)
            return if (ratio < WidgetCommon.WARN_LOW) R.color.widget_warn else R.color.widget_title
        }

        /**
         * Context.getColor turns a color resource id into a packed ARGB int, resolved against the
         * context's current theme and configuration.
         */
        private fun colorOf(context: Context, colorRes: Int): Int = context.getColor(colorRes)

        /**
         * Used when nothing is cached yet; the last-updated line is hidden because no timestamp
         * can apply.
         */
        private fun guide(context: Context, v: RemoteViews): RemoteViews {
            v.setViewVisibility(R.id.widget_fee_body, View.GONE)
            v.setViewVisibility(R.id.widget_fee_empty, View.VISIBLE)
            v.setViewVisibility(R.id.widget_fee_room, View.GONE)
            v.setViewVisibility(R.id.widget_fee_updated, View.GONE)
            v.setTextViewText(R.id.widget_fee_empty_title, context.getString(R.string.widget_fee_guide))
            v.setTextViewText(R.id.widget_fee_empty_sub, context.getString(R.string.widget_fee_guide_sub))
            return v
        }

        /**
         * Used when cached data exists but holds nothing to show. The updated time is still shown,
         * so the user can see when the empty result was fetched.
         */
        private fun none(context: Context, v: RemoteViews): RemoteViews {
            v.setViewVisibility(R.id.widget_fee_body, View.GONE)
            v.setViewVisibility(R.id.widget_fee_empty, View.VISIBLE)
            v.setViewVisibility(R.id.widget_fee_room, View.GONE)
            v.setTextViewText(R.id.widget_fee_empty_title, context.getString(R.string.widget_fee_none))
            v.setTextViewText(R.id.widget_fee_empty_sub, context.getString(R.string.widget_fee_none_sub))
            // This opens a second WidgetStore instead of receiving the one from build, so
            // updatedAt is read again at this point.
            val hm = WidgetCommon.hhmm(WidgetStore(context).updatedAt)
            if (hm.isNotEmpty()) {
                v.setTextViewText(R.id.widget_fee_updated, context.getString(R.string.widget_updated_fmt, hm))
                v.setViewVisibility(R.id.widget_fee_updated, View.VISIBLE)
            } else {
                v.setViewVisibility(R.id.widget_fee_updated, View.GONE)
            }
            return v
        }
    }
}
