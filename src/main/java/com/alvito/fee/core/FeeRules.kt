package com.alvito.fee.core

import java.util.Locale

/** 一项费用的提醒阈值：[on] 开关；余额低于 [min]，或预计可用天数低于 [days] 时提醒（0 = 不看）。 */
data class FeeRule(val key: String, val on: Boolean, val min: Double, val days: Double)

/** 一枚费用灵动岛：[key] 为费用项，[title]/[body] 为岛上文字。 */
data class FeeIslandReq(val key: String, val title: String, val body: String)

/**
 * 费用提醒规则（纯逻辑）：按 [FeeRule] 判断一项费用是否该提醒，
 * 以及按近一周用量估算余额还能用几天。
 */
object FeeRules {
    const val REASON_MIN = "min"
    const val REASON_DAYS = "days"

    /** 一次命中：[reason] 为 [REASON_MIN] 或 [REASON_DAYS]。 */
    data class Hit(
        val key: String, val label: String, val unit: String,
        val value: Double, val days: Double?, val reason: String
    )

    /** 用量预估：[perDay] 为日均用量，[days] 为余额可用天数；算不出时为 null。 */
    data class Forecast(val perDay: Double?, val days: Double?)

    /** 日均用量取 [week] 里有限且非负值的平均；余额或日均用量缺失、日均为 0 时天数为 null。 */
    fun forecast(value: Double?, week: List<Double>): Forecast {
        val used = week.filter { it.isFinite() && it >= 0 }
        val perDay = if (used.isEmpty()) null else used.sum() / used.size
        val days = if (value == null || perDay == null || perDay <= 0) null
            else (value / perDay).coerceAtLeast(0.0)
        return Forecast(perDay, days)
    }

    /** 规则缺失、关闭或没有余额时不命中；先看余额下限，再看可用天数下限。 */
    fun hit(key: String, label: String, unit: String, value: Double?, week: List<Double>, rule: FeeRule?): Hit? {
        if (rule == null || !rule.on || value == null) return null
        val days = forecast(value, week).days
        val reason = when {
            rule.min > 0 && value < rule.min -> REASON_MIN
            rule.days > 0 && days != null && days < rule.days -> REASON_DAYS
            else -> return null
        }
        return Hit(key, label, unit, value, days, reason)
    }

    /** 通知的标题与正文。 */
    fun text(hit: Hit): Pair<String, String> {
        val title = if (hit.reason == REASON_MIN) "${hit.label}余额不足" else "${hit.label}快用完了"
        val daysPart = hit.days?.let { "，约可用 ${fmt(it)} 天" } ?: ""
        return title to "剩余 ${fmt(hit.value)} ${hit.unit}$daysPart".replace("  ", " ")
    }

    private fun fmt(v: Double): String = String.format(Locale.US, "%.1f", v)
}
