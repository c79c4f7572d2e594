/*
 * Persists the widget's today, fee and theme snapshots plus an update timestamp in one private
 * SharedPreferences file. The fee and today data are written by save and kept current by the pull
 * and rollover methods. Those methods run the stored JSON through WidgetRefresh and write back
 * only when the resulting string differs from the stored one. The theme JSON is read for the glass
 * flag and an accent color adjusted for day or night mode.
 */
package com.alvito.fee.widget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import com.alvito.fee.Const
import org.json.JSONObject

/** 桌面组件快照存取 */
class WidgetStore(context: Context) {
    private val appContext = context.applicationContext
    private val sp = appContext.getSharedPreferences(Const.PREFS, Context.MODE_PRIVATE)

    /**
     * Each setter writes its key alone through apply(), so writes are asynchronous. save and the
     * pull methods instead batch their keys into a single edit.
     */
    var todayJson: String
        get() = sp.getString(KEY_TODAY, "") ?: ""
        set(value) { sp.edit().putString(KEY_TODAY, value).apply() }

    var feeJson: String
        get() = sp.getString(KEY_FEE, "") ?: ""
        set(value) { sp.edit().putString(KEY_FEE, value).apply() }

    var updatedAt: Long
        get() = sp.getLong(KEY_UPDATED_AT, 0L)
        set(value) { sp.edit().putLong(KEY_UPDATED_AT, value).apply() }

    /**
     * Stored text is cut to 2048 characters. A cut that breaks the JSON makes widgetGlass return
     * true and themeAccent return its fallback.
     */
    var themeJson: String
        get() = sp.getString(KEY_THEME, "") ?: ""
        set(value) { sp.edit().putString(KEY_THEME, value.take(2048)).apply() }

    fun widgetGlass(): Boolean = try {
        // Glass defaults to on for a blank setting, unparsable JSON or a missing key.
        if (themeJson.isBlank()) true else JSONObject(themeJson).optBoolean("glass", true)
    } catch (e: Exception) {
        true
    }

    /** 主题强调色；按日夜模式调亮或压暗以保证可读，无效时返回 fallback */
    fun themeAccent(fallback: Int): Int {
        try {
            val hex = JSONObject(themeJson).optString("accent", "")
            // Only #RRGGBB passes; short or alpha forms, and a blank theme that throws on parsing,
            // end at fallback.
            if (Regex("^#[0-9a-fA-F]{6}$").matches(hex)) {
                val c = Color.parseColor(hex)
                // Example: #202020 has lum 32/255 ≈ 0.125. At night that is below 0.42, so each
                // channel becomes 32 + 223 × 0.42 ≈ 125.
                val lum = (Color.red(c) * 0.2126 + Color.green(c) * 0.7152 + Color.blue(c) * 0.0722) / 255.0
                val night = contextNight()
                return when {
                    night && lum < 0.42 -> blend(c, Color.WHITE, 0.42f)
                    !night && lum > 0.56 -> blend(c, Color.BLACK, 0.32f)
                    else -> c
                }
            }
        } catch (e: Exception) {
        }
        return fallback
    }

    private fun contextNight(): Boolean =
        (appContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    private fun blend(color: Int, target: Int, amount: Float): Int {
        // This is linear interpolation per channel, truncated toward zero and clamped to 0..255.
        fun c(from: Int, to: Int): Int = (from + (to - from) * amount).toInt().coerceIn(0, 255)
        return Color.rgb(
            c(Color.red(color), Color.red(target)),
            c(Color.green(color), Color.green(target)),
            c(Color.blue(color), Color.blue(target)),
        )
    }

    fun save(today: String?, fee: String?) {
        sp.edit().apply {
            if (today != null) putString(KEY_TODAY, today)
            if (fee != null) putString(KEY_FEE, fee)
            // The timestamp is always refreshed, even when both arguments are null; a null
            // argument leaves its key untouched.
            putLong(KEY_UPDATED_AT, System.currentTimeMillis())
        }.apply()
    }

    /** 按当前分钟数重判课程状态，有变化才写入并刷新 updatedAt */
    fun pullPhases(nowMinutes: Int, nowMs: Long = System.currentTimeMillis()): Boolean {
        val today = todayJson
        if (today.isBlank()) return false
        val next = WidgetRefresh.rejudgePhases(today, nowMinutes)
        // Strings are compared, so any serialization difference in rejudgePhases' output counts as
        // a change.
        if (next == today) return false
        sp.edit()
            .putString(KEY_TODAY, next)
            .putLong(KEY_UPDATED_AT, nowMs)
            .apply()
        return true
    }

    /** 重算电费可用天数，有变化才写入并刷新 updatedAt */
    fun pullFeeDays(nowMs: Long = System.currentTimeMillis()): Boolean {
        val fee = feeJson
        if (fee.isBlank()) return false
        val next = WidgetRefresh.recomputeFeeDays(fee) ?: return false
        if (next == fee) return false
        sp.edit()
            .putString(KEY_FEE, next)
            .putLong(KEY_UPDATED_AT, nowMs)
            .apply()
        return true
    }

    /** 切到今天后的 todayJson，不落盘 */
    fun rolledTodayJson(): String = WidgetRefresh.rollOver(todayJson, WidgetCommon.todayDate())

    fun rollOverToday(): Boolean {
        val today = todayJson
        val next = WidgetRefresh.rollOver(today, WidgetCommon.todayDate())
        if (next == today) return false
        // Unlike save and the pull methods, this leaves updatedAt as it is.
        sp.edit().putString(KEY_TODAY, next).apply()
        return true
    }

    fun hasAny(): Boolean = todayJson.isNotBlank() || feeJson.isNotBlank()

    companion object {
        const val KEY_FEE = "widget_fee_json"
        const val KEY_THEME = "widget_theme_json"
        const val KEY_TODAY = "widget_today_json"
        const val KEY_UPDATED_AT = "widget_updated_at"
    }
}
