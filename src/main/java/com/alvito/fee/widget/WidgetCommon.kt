/*
 * Shared helpers for the course-timetable and electricity-fee widgets turn a widget's reported
 * size into layout plans and supply colours, click intents and time strings. The size path runs
 * from sizeOf, which reads the AppWidgetManager options, to bucketOf and growOf, which pick a base
 * plan and a scale factor, and then to the scaled Plan or FeePlan. maxRows and the badge checks
 * reuse the same plan, so a change to a base size affects row count, row height and badge fitting
 * together. All members are stateless apart from what WidgetStore and AppWidgetManager return.
 */
package com.alvito.fee.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.RemoteViews
import com.alvito.fee.MainActivity
import com.alvito.fee.R
import com.alvito.fee.notify.AlarmReceiver
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 课表与电费小组件共用的尺寸档位、配色、徽标与时间工具。
 */
internal object WidgetCommon {

    // 尺寸档位
    enum class Bucket { COMPACT, NORMAL, TALL }
    /**
     * All-zero defaults mean "not measured"; sizeOf returns Size() when the manager or its options
     * bundle is unavailable.
     */
    data class Size(val cellsW: Int = 0, val cellsH: Int = 0, val wDp: Int = 0, val hDp: Int = 0) {
        /**
         * True only when all four fields are zero or negative; a widget with just a known height
         * still counts as known.
         */
        fun unknown(): Boolean = wDp <= 0 && hDp <= 0 && cellsW <= 0 && cellsH <= 0
    }

    // 课程状态徽标：文字形式，以及放不下时改用的符号
    data class BadgeForm(val text: String, val symbol: Boolean)
    /**
     * badgeForm returns null for any phase that is missing from either this map or BADGE_SYM, so
     * the two maps must list the same phases.
     */
    val BADGE_FORM: Map<WidgetData.Phase, BadgeForm> = mapOf(
        WidgetData.Phase.SOON to BadgeForm("即将开始", false),
        WidgetData.Phase.DONE to BadgeForm("已完成", false),
        WidgetData.Phase.NOW to BadgeForm("进行中", false)
    )
    val BADGE_SYM: Map<WidgetData.Phase, String> = mapOf(
        WidgetData.Phase.SOON to "◔",
        WidgetData.Phase.DONE to "✓",
        WidgetData.Phase.NOW to "●"
    )

    /**
     * The Sp fields are text sizes and the Dp/pad fields are dp. planForCoursesPlan multiplies
     * every field by the same growth factor, and it rounds only the Int fields.
     */
    data class Plan(
        val titleSp: Float, val metaSp: Float, val courseSp: Float, val roomSp: Float,
        val rowDp: Int, val padV: Int, val padH: Int, val badgeSp: Float
    )

    /**
     * A solid card background is used when the glass option is off, and the translucent card when
     * it is on. The title colour comes from themeAccent, which receives the widget_accent resource
     * colour.
     */
    fun applyTheme(context: Context, views: RemoteViews, rootId: Int, titleId: Int) {
        val st = WidgetStore(context)
        val solid = !st.widgetGlass()
        views.setInt(rootId, "setBackgroundResource", if (solid) R.drawable.widget_card_bg_solid else R.drawable.widget_card_bg)
        views.setTextColor(titleId, st.themeAccent(context.getColor(R.color.widget_accent)))
    }

    // ---- 课程配色（HSL）----

    fun hueFor(name: String): Int {
        // Twelve fixed hues. The name hash below picks one, so the same course name always gets
        // the same colour.
        val hues = intArrayOf(212, 262, 302, 340, 10, 32, 48, 96, 150, 178, 258, 288)
        var h = 0
        // Each step keeps h below 100000, so the rolling hash cannot overflow. An empty name
        // leaves h at 0 and gives hue 212. "A" gives 65, 65 % 12 = 5, so hue 32.
        name.forEach { h = (h * 31 + it.code) % 100000 }
        return hues[h % hues.size]
    }

    // 固定饱和度与亮度，只按色相区分课程
    fun colorOf(hue: Int): Int = hslToArgb(hue.toFloat(), 0.70f, 0.52f)

    internal fun hslToArgb(h: Float, s: Float, l: Float): Int {
        // This is the standard HSL-to-RGB conversion with h expected in [0, 360). For
        // colorOf(212), c = 0.96 × 0.7 = 0.672, x ≈ 0.314, m = 0.184, and the result is RGB(47,
        // 127, 218).
        val c = (1f - kotlin.math.abs(2f * l - 1f)) * s
        val x = c * (1f - kotlin.math.abs((h / 60f) % 2f - 1f))
        val m = l - c / 2f
        val (r1, g1, b1) = when {
            h < 60 -> Triple(c, x, 0f)
            h < 120 -> Triple(x, c, 0f)
            h < 180 -> Triple(0f, c, x)
            h < 240 -> Triple(0f, x, c)
            h < 300 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        val r = ((r1 + m) * 255f).roundToInt().coerceIn(0, 255)
        val g = ((g1 + m) * 255f).roundToInt().coerceIn(0, 255)
        val b = ((b1 + m) * 255f).roundToInt().coerceIn(0, 255)
        // Alpha is always fully opaque.
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    // ---- Intent / 刷新 ----

    fun openApp(context: Context, widgetId: Int): PendingIntent = PendingIntent.getActivity(
        context, widgetId,
        Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP },
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * The request code is offset by 700000 so that each widget gets its own refresh PendingIntent.
     * FLAG_UPDATE_CURRENT then replaces only that widget's extras.
     */
    fun refreshNow(context: Context, widgetId: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context, widgetId + 700000,
            Intent(context, AlarmReceiver::class.java).apply { action = AlarmReceiver.ACTION_WIDGET_REFRESH },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /** 向给定 Provider 类发 APPWIDGET_UPDATE 广播，触发该类所有小组件实例刷新。 */
    fun refreshAll(context: Context, provider: Class<*>) {
        // Returns with no effect when no manager exists or no instance of the provider is placed.
        val mgr = AppWidgetManager.getInstance(context) ?: return
        val ids = mgr.getAppWidgetIds(ComponentName(context, provider))
        if (ids == null || ids.isEmpty()) return
        val intent = Intent(context, provider).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        // A failed send is swallowed, so callers get no signal that the refresh did not go out.
        try {
            context.sendBroadcast(intent)
        } catch (e: Exception) {
        }
    }

    fun setVisible(v: RemoteViews, id: Int, visible: Boolean) {
        v.setViewVisibility(id, if (visible) View.VISIBLE else View.GONE)
    }

    /** 把 epoch 毫秒格式化为 HH:mm。 */
    fun hhmm(at: Long): String {
        // Zero or negative timestamps give an empty string instead of the epoch time. Formatting
        // uses the device's default time zone.
        if (at <= 0) return ""
        return try {
            SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(at))
        } catch (e: Exception) {
            ""
        }
    }

    // ---- 时间 ----

    /** 今天是周几，1..7（1=周一 … 7=周日）。 */
    fun todayIndex(): Int = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1

    /**
     * Delegates to WidgetRefresh so that both widgets read "now" the same way.
     */
    fun nowMinutes(): Int = WidgetRefresh.nowMinutes()

    /**
     * Gives the current date in the default time zone. Any formatting failure yields "".
     */
    fun todayDate(): String =
        try {
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        } catch (e: Exception) {
            ""
        }

    // ---- 尺寸：显示 dp 优先取 MAX，缺失回 MIN；格数优先取系统给的 MAX_CELL（API 31+），否则按 (dp+6)/70 估算。 ----
    fun sizeOf(context: Context, widgetId: Int): Size {
        // A missing manager or options bundle yields the unknown Size().
        val mgr = AppWidgetManager.getInstance(context) ?: return Size()
        val o = try {
            mgr.getAppWidgetOptions(widgetId)
        } catch (e: Exception) {
            null
        } ?: return Size()
        val minW = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        val maxW = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
        val minH = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
        val maxH = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
        // MAX is preferred because it is the larger reported extent. A MIN of 0 as well leaves the
        // dimension unknown.
        val shownW = if (maxW > 0) maxW else minW
        val shownH = if (maxH > 0) maxH else minH
        val cw = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            o.getInt(OPT_CELL_WIDTH, 0) else 0
        val ch = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            o.getInt(OPT_CELL_HEIGHT, 0) else 0
        // Without the API 31 cell counts, cells are estimated as (dp + 6) / 70. For example, a
        // height of 180dp gives 186 / 70 = 2 cells.
        val cbx = if (cw > 0) cw else if (shownW > 0) (shownW + CELL_GAP_DP) / CELL_DP else 0
        val cby = if (ch > 0) ch else if (shownH > 0) (shownH + CELL_GAP_DP) / CELL_DP else 0
        return Size(cellsW = cbx, cellsH = cby, wDp = shownW, hDp = shownH)
    }

    /** 该显示高度最多能显示几行（已扣头部 78dp）。 */
    fun maxRows(context: Context, widgetId: Int): Int {
        val size = sizeOf(context, widgetId)
        // An unknown height gives DEFAULT_ROWS without building a plan.
        if (size.hDp <= 0) return DEFAULT_ROWS
        val p = planForCoursesPlan(size)
        // For hDp 300 with unknown width, TALL rowDp 54 × 1.114 ≈ 60 gives (300 − 78) / 60 = 3
        // rows. The clamp keeps at least 1 row even when the height barely covers the header.
        return ((size.hDp - HEAD_DP) / p.rowDp).coerceIn(1, MAX_ROWS)
    }

    /**
     * 把行高按（显示高度 − 头部）/ 行数拉伸：不低于 rowDp，
     * 不超过 rowDp×1.25 与均分高度减 2dp 中的较小者。
     */
    fun rowDpToFill(hDp: Int, rowDp: Int, rows: Int): Int {
        // Zero or negative inputs return rowDp unchanged, which also prevents division by zero
        // rows.
        if (hDp <= 0 || rows <= 0 || rowDp <= 0) return rowDp
        val avail = hDp - HEAD_DP
        if (avail <= 0) return rowDp
        // 每行可分到的高度
        val stride = avail / rows
        // 上界取 rowDp*1.25 与 stride-2 的较小者，但不低于 rowDp
        val ceiling = maxOf(rowDp, minOf((rowDp * STRETCH_MAX).roundToInt(), stride - ROW_INSET_DP))
        // For hDp 250, rowDp 46 and 3 rows, stride = 172 / 3 = 57 and ceiling = max(46, min(58,
        // 55)) = 55, so the result is 55.
        return stride.coerceIn(rowDp, ceiling)
    }

    // 按显示高度分桶：<150dp 紧凑，<220dp 常规，其余为高档。
    fun bucketOf(size: Size): Bucket = when {
        // An unknown height deliberately falls into NORMAL rather than COMPACT.
        size.hDp <= 0 -> Bucket.NORMAL                       // 高度未知：走常规
        size.hDp < 150 -> Bucket.COMPACT
        size.hDp < TALL_LOWER_DP -> Bucket.NORMAL
        else -> Bucket.TALL
    }

    // 放大系数：高度超过 220dp、宽度超过 280dp 后，每超出 140dp 增 20%，取两者较大值，上限 1.4×。
    private fun growByHeight(hDp: Int): Float {
        if (hDp <= 0) return 1f
        // Any height below 220dp returns 1; only the amount above 220dp grows.
        if (hDp < 150) return 1f
        if (hDp < TALL_LOWER_DP) return 1f
        val extra = (hDp - TALL_LOWER_DP).toFloat()
        if (extra <= 0f) return 1f
        // For 360dp, the extra is 140, giving 1 + 0.2 = 1.2. The cap of 1.4 is reached at 500dp.
        return (extra * GROW_RATE / GROW_SPAN_DP + 1f).coerceAtMost(GROW_MAX)
    }
    private fun growByWidth(wDp: Int): Float {
        if (wDp <= 0) return 1f
        // Any width up to 280dp returns 1; the WIDTH_NORMAL_DP check gives the same result as the
        // next one.
        if (wDp < WIDTH_NORMAL_DP) return 1f
        if (wDp < WIDTH_TALL_DP) return 1f
        val extra = (wDp - WIDTH_TALL_DP).toFloat()
        if (extra <= 0f) return 1f
        return (extra * GROW_RATE / GROW_SPAN_DP + 1f).coerceAtMost(GROW_MAX)
    }
    /**
     * The larger of the two factors wins, so a wide but short widget still scales. The result is
     * always between 1 and GROW_MAX.
     */
    fun growOf(size: Size): Float {
        if (size.hDp <= 0 && size.wDp <= 0) return 1f
        return maxOf(growByHeight(size.hDp), growByWidth(size.wDp))
    }

    private const val TALL_LOWER_DP = 220    // 显示高度 ≥ 此值为 TALL 档
    private const val WIDTH_NORMAL_DP = 210
    private const val WIDTH_TALL_DP = 280    // 宽度超过此值才开始放大
    private const val GROW_RATE = 0.20f      // 每超出 140dp 涨 20%
    private const val GROW_SPAN_DP = 140f
    const val GROW_MAX = 1.4f                // 放大上限

    fun planForCourses(bucket: Bucket): Plan = when (bucket) {
        // Positional order is titleSp, metaSp, courseSp, roomSp, rowDp, padV, padH, badgeSp.
        Bucket.COMPACT -> Plan(15f, 11f, 12.5f, 10.5f, 38, 10, 12, 9.5f)
        Bucket.NORMAL -> Plan(16f, 12f, 14f, 11.5f, 46, 12, 14, 10.5f)
        Bucket.TALL -> Plan(17.5f, 13f, 15.5f, 12.5f, 54, 14, 16, 11.5f)
    }

    // 先按高度取桶，再按宽/高放大系数统一缩放字号、行高与内距。
    fun planForCoursesPlan(size: Size): Plan {
        val base = planForCourses(bucketOf(size))
        val g = growOf(size)                                  // 已 clamp ≥1
        // An exact 1f means no growth applied, so the base plan is returned unscaled and
        // unrounded.
        if (g == 1f) return base
        return base.copy(
            titleSp = base.titleSp * g,
            metaSp = base.metaSp * g,
            courseSp = base.courseSp * g,
            roomSp = base.roomSp * g,
            rowDp = (base.rowDp * g).roundToInt(),
            padV = (base.padV * g).roundToInt(),
            padH = (base.padH * g).roundToInt(),
            badgeSp = base.badgeSp * g
        )
    }

    // ---- 电费小组件尺寸档 ----

    data class FeePlan(
        val titleSp: Float, val smallSp: Float, val nameSp: Float,
        val valueSp: Float, val unitSp: Float, val padV: Int, val padH: Int
    )

    fun planForFee(size: Size): FeePlan {
        val tall = size.hDp >= TALL_LOWER_DP                          // 显示高 ≥220dp 用大档
        val wide = size.wDp <= 0 || size.wDp >= 170        // 宽度未知或 ≥170dp 为常规宽
        /**
         * A known width under 170dp chooses the narrow plan even when the widget is tall.
         */
        val base = if (!wide) {
            FeePlan(15f, 10f, 15f, 15f, 11f, 10, 12)      // 窄
        } else if (tall) {
            FeePlan(17f, 11.5f, 16f, 15f, 11f, 14, 16)     // 大：字号+内距放大
        } else {
            FeePlan(16f, 10.5f, 15f, 15f, 11f, 12, 14)     // 普通
        }
        val g = growOf(size)                                // 宽/高共同放大
        if (g == 1f) return base
        return base.copy(
            titleSp = base.titleSp * g, smallSp = base.smallSp * g, nameSp = base.nameSp * g,
            valueSp = base.valueSp * g, unitSp = base.unitSp * g,
            padV = (base.padV * g).roundToInt(), padH = (base.padH * g).roundToInt()
        )
    }

    // ---- 课程徽标自适应（文字放不下退为符号，再放不下则不显示）----

    fun midDp(plan: Plan, size: Size): Double {
        // The width is never taken below 210dp, so badge room stays positive on unknown or small
        // widths.
        val w = if (size.wDp > WIDGET_MIN_W_DP) size.wDp else WIDGET_MIN_W_DP             // 显示宽，不足按最小宽度算
        // This is the space left for the name and badge after side padding, fixed gaps and a time
        // label of "08:00" (4 × 0.5864 + 0.2407 = 2.586 em). For NORMAL at 210dp: 210 − 28 − 12 −
        // 29.7 − 8 ≈ 132dp.
        return w - plan.padH * 2 - 12 - textW("08:00", plan.roomSp.toDouble()) - 8
    }

    fun badgeForm(name: String, state: WidgetData.Phase, plan: Plan, size: Size): BadgeForm? {
        val form = BADGE_FORM[state] ?: return null
        val sym = BADGE_SYM[state] ?: return null
        // Subtracts the gaps and the course name's estimated width. A 5-character CJK name at 14sp
        // leaves 132 − 8 − 70 ≈ 54dp.
        val dp = midDp(plan, size) - 2 - BADGE_GAP_DP - textW(name, plan.courseSp.toDouble())
        // The full text needs its width plus 7dp padding per side. "进行中" at 10.5sp needs 31.5 + 14
        // = 45.5, so it fits 54dp. A 7-character name leaves about 26dp, so the badge falls back
        // to the symbol.
        if (badgeTextWidth(form.text, plan.badgeSp.toDouble(), BADGE_PAD_DP) <= dp) return form
        if (badgeTextWidth(sym, plan.badgeSp.toDouble(), SYM_PAD_DP) <= dp) return BadgeForm(sym, true)
        return null
    }

    /** 估算徽标总宽：文本宽 + 左右内边距。 */
    fun badgeTextWidth(text: String, sp: Double, padDp: Double): Double {
        return textW(text, sp) + 2 * padDp
    }

    /**
     * 按字符类别估算文本宽度：数字 0.5864、连字符 0.4326、空格 0.2959、冒号/间隔点 0.2407，
     * 其余 1.0，再乘以字号。
     */
    fun textW(s: String, sp: Double): Double {
        var f = 0.0
        // Iteration is by UTF-16 char, so a character outside the BMP counts as two 1em units.
        for (ch in s) f += when {
            ch in '0'..'9' -> 0.5864
            ch == '-' -> 0.4326
            ch == ':' -> 0.2407
            ch == '·' -> 0.2407
            ch == ' ' -> 0.2959
            else -> 1.0          // 其余按 1em
        }
        return f * sp
    }

    // ---- 常量 ----
    const val DEFAULT_ROWS = 3
    const val MAX_ROWS = 8
    /**
     * This is the floor width that midDp assumes when the reported width is smaller or unknown.
     */
    const val WIDGET_MIN_W_DP = 210
    /**
     * CELL_DP and CELL_GAP_DP feed sizeOf's cell estimate only when the API 31 cell options are
     * absent.
     */
    private const val CELL_DP = 70
    private const val CELL_GAP_DP = 6
    /**
     * Equals the NORMAL plan's rowDp before any growth.
     */
    const val ROW_DP = 46
    private const val ROW_INSET_DP = 2
    private const val HEAD_DP = 78               // 头部占用高度
    private const val STRETCH_MAX = 1.25f        // 行高拉伸上限（× rowDp）
    private const val OPT_CELL_WIDTH = "appWidgetMaxCellWidth"
    private const val OPT_CELL_HEIGHT = "appWidgetMaxCellHeight"

    const val SYM_PAD_DP = 0.0
    const val BADGE_PAD_DP = 7.0
    const val BADGE_GAP_DP = 6.0
    const val UNIT_DIP = 1
    const val UNIT_SP = 2
    const val SYM_RATIO = 1.15
    const val VALUE_PAD_DP = 1
    const val GRAVITY_CENTER_VERTICAL = Gravity.CENTER_VERTICAL

    const val WARN_LOW = 0.20
    const val WARN_FULL_DAYS = 30.0
}
