/*
 * Turns two JSON snapshots, today's timetable and a fee balance, into immutable data classes and
 * formats their numbers for a home-screen widget. parseTodayCourses builds a Today from Course
 * entries, taking each Phase from a state string or a done flag; Today then orders the courses,
 * filters them and checks whether they are stale. parseFee builds a Fee from FeeItem entries and
 * maps missing or non-finite numbers to null, which the fmt helpers show as a dash. Parsing never
 * throws, since blank or malformed input yields an empty Today or Fee.
 */
package com.alvito.fee.widget

import org.json.JSONArray
import org.json.JSONObject

/**
 * 主屏小组件的数据层 —— 解析今日课表与余额两份 JSON 快照，并提供显示用的格式化工具。
 */
object WidgetData {

    /** 距开始不足这么多分钟视为"即将开始" */
    const val SOON_MINUTES = 30

    /**
     * 课程状态四态：
     *   pending = 还没上
     *   soon    = 即将开始
     *   now     = 正在上课
     *   done    = 已下课
     */
    enum class Phase {
        PENDING, SOON, NOW, DONE;

        /** 还没开始（pending 或 soon） */
        val notStarted: Boolean get() = this == PENDING || this == SOON

        /**
         * Matching trims and lowercases first, so " Soon " gives SOON, while "later", "" or null
         * all fall back to PENDING.
         */
        companion object {
            /** 按名称（忽略大小写与首尾空白）解析；无法识别或为 null 时返回 PENDING */
            fun of(s: String?): Phase = when (s?.trim()?.lowercase()) {
                "soon" -> SOON
                "now" -> NOW
                "done" -> DONE
                else -> PENDING
            }
        }
    }

    /** 一门课 */
    data class Course(
        val name: String,
        val room: String,
        val start: String,
        val end: String,
        val state: Phase = Phase.PENDING
    ) {
        val done: Boolean get() = state == Phase.DONE
    }

    /**
     * 今日课表 —— 课程列表、学期起始日、周次与日期。
     */
    data class Today(
        val courses: List<Course>,
        val termStart: String = "",
        val week: Int = 0,
        val date: String = ""
    ) {
        /** 最多取 max 条：未下课在前，已下课置后 */
        fun display(max: Int): List<Course> {
            // A zero or negative max yields an empty list before any list is allocated.
            if (max <= 0) return emptyList()
            val pending = pending()
            val done = finished()
            return ArrayList<Course>(max).apply {
                addAll(pending.take(max))
                // Finished courses only fill the slots left over; e.g. max=3 with 2 unfinished and
                // 4 done gives both unfinished ones plus the first done one, each group keeping
                // source order.
                if (size < max) addAll(done.take(max - size))
            }
        }

        /**
         * Unfinished means PENDING, SOON and NOW alike, so the two filters split courses with no
         * overlap and no gaps.
         */
        fun pending(): List<Course> = courses.filter { !it.done }
        fun finished(): List<Course> = courses.filter { it.state == Phase.DONE }

        /** 当前正在上的一节（state=now）；没有返回 null */
        fun current(): Course? = courses.firstOrNull { it.state == Phase.NOW }

        /**
         * 快照日期非空且与今天不同，并且今天是工作日时，视为过期。
         */
        fun isStale(todayDate: String, todayDayOfWeek: Int): Boolean {
            // A snapshot with no date is never treated as stale.
            if (date.isBlank()) return false
            // Dates are compared as exact strings, so todayDate must use the same format as the
            // snapshot's date field.
            if (date == todayDate) return false
            // 只有 1..5 判为过期
            return todayDayOfWeek in 1..5
        }
    }

    /**
     * 一项费用 —— 名称、单位、金额与预计可用天数。
     */
    data class FeeItem(
        val key: String = "",
        val label: String = "",
        val unit: String = "",
        val value: Double? = null,
        val daysLeft: Double? = null
    ) {
        /**
         * A null, NaN or infinite value counts as no amount.
         */
        fun hasValue(): Boolean = value?.isFinite() == true
    }

    /**
     * 余额快照 —— 房间、拆分项、总余额、预计可用天数与标签。
     */
    data class Fee(
        val room: String = "",
        val items: List<FeeItem> = emptyList(),
        val balance: Double? = null,
        val daysLeft: Double? = null,
        val label: String = "余额"
    ) {
        /**
         * The default label is not checked, so a Fee built from empty or unparseable JSON reports
         * empty.
         */
        fun isEmpty(): Boolean = room.isBlank() && balance == null && daysLeft == null && items.isEmpty()

        /** 拆分项里是否有带有效金额的一项 */
        fun hasBreakdown(): Boolean = items.any { it.hasValue() }
    }

    fun parseTodayCourses(json: String?): Today {
        if (json.isNullOrBlank()) return Today(emptyList())
        // Any parse failure collapses to an empty timetable instead of propagating.
        val o = try { JSONObject(json) } catch (_: Exception) { return Today(emptyList()) }
        val arr = o.optJSONArray("courses") ?: JSONArray()
        val list = ArrayList<Course>(arr.length())
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val name = c.optString("name", "").trim()
            // Entries that are not objects or have a blank name are dropped, so list indices need
            // not match the JSON array.
            if (name.isEmpty()) continue
            // 优先读 state；为空时回退到 done 字段
            val stateStr = c.optString("state", "").trim()
            // A non-empty state string takes precedence; e.g. state "now" with done=true still
            // gives NOW.
            val phase = if (stateStr.isNotEmpty()) Phase.of(stateStr) else {
                if (c.optBoolean("done", false)) Phase.DONE else Phase.PENDING
            }
            list.add(
                Course(
                    name = name,
                    room = c.optString("room", "").trim(),
                    start = c.optString("start", "").trim(),
                    end = c.optString("end", "").trim(),
                    state = phase
                )
            )
        }
        return Today(
            courses = list,
            termStart = o.optString("termStart", "").trim(),
            week = o.optInt("week", 0),
            date = o.optString("date", "").trim()
        )
    }

    fun parseFee(json: String?): Fee {
        if (json.isNullOrBlank()) return Fee()
        val o = try { JSONObject(json) } catch (_: Exception) { return Fee() }
        val itemsArr = o.optJSONArray("items")
        val items = ArrayList<FeeItem>(itemsArr?.length() ?: 0)
        itemsArr?.let { arr ->
            for (i in 0 until arr.length()) {
                val fo = arr.optJSONObject(i) ?: continue
                val label = fo.optString("label", "").trim()
                val key = fo.optString("key", "").trim()
                // An item is kept if it has either a label or a key.
                if (label.isEmpty() && key.isEmpty()) continue
                val unit = fo.optString("unit", "").trim()
                // NaN serves as the default so that missing, non-numeric and infinite values all
                // become null.
                val value = fo.optDouble("value", Double.NaN).let { if (it.isFinite()) it else null }
                val daysLeft = fo.optDouble("days", Double.NaN).let { if (it.isFinite()) it else null }
                items.add(FeeItem(key = key, label = label, unit = unit, value = value, daysLeft = daysLeft))
            }
        }
        return Fee(
            room = o.optString("room", "").trim(),
            items = items,
            balance = o.optDouble("balance", Double.NaN).let { if (it.isFinite()) it else null },
            daysLeft = o.optDouble("daysLeft", Double.NaN).let { if (it.isFinite()) it else null },
            label = o.optString("label", "余额").trim().ifEmpty { "余额" }
        )
    }

    /** 金额格式化：63.20 / 0.00 / — */
    fun fmtBalance(v: Double?): String =
        if (v == null || !v.isFinite()) "—" else String.format("%.2f", v)

    /** 天数格式化：<1 不到 1 / ≥10 取整 / 否则 1 位小数 */
    fun fmtDays(v: Double?): String = when {
        v == null || !v.isFinite() -> "—"
        v < 1.0 -> "不到 1"
        // At 10 or more the value is rounded to a whole number, e.g. 12.4 gives "12"; between 1
        // and 10 one decimal is kept, e.g. 1.5 gives "1.5".
        v >= 10.0 -> Math.round(v).toString()
        else -> String.format("%.1f", v)
    }

    /** 带单位的天数：12 天 / 1.5 天 / 不到 1 / — */
    fun fmtDaysUnit(v: Double?): String {
        val s = fmtDays(v)
        // Matches fmtDays' two non-numeric outputs so that "天" is added only after a number.
        return when (s) {
            "—", "不到 1" -> s
            else -> "$s 天"
        }
    }

    /** 剩余天数文案："还能用约 X 天"；无效值返回 null */
    fun daysText(v: Double?): String? = when {
        v == null || !v.isFinite() -> null
        // Values below 1 get a sentence of their own, so the later fmtDays call never returns "不到
        // 1" here.
        v < 1 -> "今天可能就用完"
        else -> "还能用约 ${fmtDays(v)} 天"
    }

    /**
     * 单位取短名：移除 "(" 或 "（" 及其后内容。
     * 如 "度(1.55元/度)" → "度"；"元" → "元"；"GB(1.5元/G)" → "GB"。
     */
    fun unitShort(unit: String): String {
        val s = unit.trim()
        if (s.isEmpty()) return ""
        // Only a bracket after the first character counts, so "(元)" is returned whole; when both
        // kinds are present, the earlier one wins.
        val idx = listOf(s.indexOf('('), s.indexOf('（')).filter { it > 0 }.minOrNull() ?: -1
        return if (idx > 0) s.substring(0, idx).trim() else s
    }

    /**
     * 费用项名取短名：去掉末尾"费"。
     * 如 "电费" → "电"；"空调" → "空调"；"流量包" → "流量包"。
     */
    fun itemShort(label: String): String {
        val s = label.trim()
        // A lone "费" is kept as is, since the length must exceed 1.
        return if (s.length > 1 && s.endsWith("费")) s.dropLast(1) else s
    }

    /** 天数格式化的别名：等价于 [fmtDays]，返回纯数没有"天"字，区别于 [fmtDaysUnit]。 */
    fun fmtDaysShort(v: Double?): String = fmtDays(v)
}
