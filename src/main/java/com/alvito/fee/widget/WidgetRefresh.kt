/*
 * Builds and refreshes the JSON snapshots a home-screen widget reads: a fee summary built from the
 * overview JSON, and a day's course list that can be rolled over to today and re-phased by the
 * clock. buildFeeJson writes the fee snapshot, and recomputeFeeDays later recomputes its days from
 * the stored values and weeks. rollOver and rejudgePhases take a today snapshot and return it
 * re-serialized, or unchanged when nothing applies. The minute helpers share one scale, minutes
 * since midnight from 0 to 1439, so course times and the clock compare directly.
 */
package com.alvito.fee.widget

import com.alvito.fee.core.FeeRules
import com.alvito.fee.core.Overview
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

object WidgetRefresh {

    // "items": [{key,label,unit,value,days,week}], "label"(列标题),
    // "balance"(合计余额), "daysLeft"(各科可用天数之和)
    fun buildFeeJson(overviewJson: String?): String? {
        // Each parsed fee becomes one item whose days come from FeeRules.forecast on its value and
        // week. Balance and daysLeft add only non-null values and days, and stay JSON null when
        // nothing contributed. Example: values 12.5 and null with days 4 and 2 give balance 12.5
        // and daysLeft 6.0.
        val fees = Overview.parseFees(overviewJson)
        // With no parsed fees there is no snapshot at all, so the caller gets null rather than an
        // empty items list.
        if (fees.isEmpty()) return null
        val room = roomOf(overviewJson)
        val items = JSONArray()
        var bal = 0.0; var hasBal = false; var firstLabel = ""
        var daysSum = 0.0; var hasDays = false
        for (f in fees) {
            val r = FeeRules.forecast(f.value, f.week)
            val days = r.days
            items.put(JSONObject().apply {
                put("key", f.key); put("label", f.label); put("unit", f.unit)
                // value 为 null 时写 JSON null，合计跳过
                put("value", f.value ?: JSONObject.NULL)
                put("days", if (days != null) round2(days) else JSONObject.NULL)
                val wk = JSONArray(); for (v in f.week) wk.put(round2(v)); put("week", wk)
            })
            val value = f.value
            if (value != null) {
                bal += value; hasBal = true
                if (firstLabel.isEmpty()) firstLabel = f.label
            }
            if (days != null) { daysSum += days; hasDays = true }
        }
        return JSONObject().apply {
            put("room", room)
            put("items", items)
            put("balance", if (hasBal) round2(bal) else JSONObject.NULL)
            put("daysLeft", if (hasDays) round2(daysSum) else JSONObject.NULL)
            // Several fees get a fixed heading. A single fee keeps its own label only if its value
            // was non-null, because firstLabel is set only in the value branch; otherwise the
            // fixed fallback is used.
            put("label", if (fees.size > 1) "合计" else firstLabel.ifEmpty { "余额" })
        }.toString()
    }

    /** 按已存的 value/week 重算各项 days；无任何项可重算时返回 null */
    fun recomputeFeeDays(feeJson: String?): String? {
        if (feeJson.isNullOrBlank()) return null
        // Input that does not parse is treated like missing input.
        val root = try { JSONObject(feeJson) } catch (e: Exception) { return null }
        val items = root.optJSONArray("items") ?: return null
        if (items.length() == 0) return null
        var changed = false
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val value = num(item, "value") ?: continue
            val week = weekOf(item)
            if (week.isEmpty()) continue
            val days = FeeRules.forecast(value, week).days
            item.put("days", if (days != null) round2(days) else JSONObject.NULL)
            // changed means an item was recomputed, not that its days differ, so any recomputable
            // item yields a new string; items are edited in place inside root.
            changed = true
        }
        return if (changed) root.toString() else null
    }

    // week 元素可为数字、[日期, 用量] 数组或 {value|use} 对象
    private fun weekOf(item: JSONObject): List<Double> {
        val arr = item.optJSONArray("week") ?: return emptyList()
        val out = ArrayList<Double>(arr.length())
        for (i in 0 until arr.length()) {
            // Plain numbers are tried first, then a pair's second element, then an object's value
            // or use. Example: [1.5, ["d", 2.0], {"use": 3}] gives [1.5, 2.0, 3.0]. Arrays shorter
            // than two fall to the object branch and are skipped.
            val d = arr.optDouble(i, Double.NaN)
            if (d.isFinite()) {
                out.add(d)
                continue
            }
            val pair = arr.optJSONArray(i)
            if (pair != null && pair.length() >= 2) {
                val v = pair.optDouble(1, Double.NaN)
                if (v.isFinite()) out.add(v)
            } else {
                val obj = arr.optJSONObject(i) ?: continue
                val v = num(obj, "value") ?: num(obj, "use")
                if (v != null) out.add(v)
            }
        }
        return out
    }

    private fun num(o: JSONObject, key: String): Double? {
        // Absent keys, explicit null, non-numeric values and NaN or infinite numbers all become
        // null, so callers need only one check.
        if (!o.has(key) || o.isNull(key)) return null
        val d = o.optDouble(key, Double.NaN)
        return if (d.isFinite()) d else null
    }

    // 房间号优先取 roomnum，空则退 roomname，最多 24 字
    private fun roomOf(overviewJson: String?): String {
        if (overviewJson.isNullOrBlank()) return ""
        return try {
            // The path is bindings.fee.snapshot.room. Any missing level, or a parse error, gives
            // an empty room.
            val room = JSONObject(overviewJson).optJSONObject("bindings")
                ?.optJSONObject("fee")
                ?.optJSONObject("snapshot")
                ?.optJSONObject("room")
                ?: return ""
            val roomNum = room.optString("roomnum", "").trim()
            roomNum.ifEmpty { room.optString("roomname", "").trim() }.take(24)
        } catch (e: Exception) {
            ""
        }
    }

    /** 日期不是今天时，从 days 中取今天的 courses/date/week 覆盖到顶层；取不到则原样返回 */
    fun rollOver(todayJson: String, todayYmd: String): String {
        if (todayJson.isBlank() || todayYmd.isBlank()) return todayJson
        val root = try { JSONObject(todayJson) } catch (e: Exception) { return todayJson }
        val days = root.optJSONArray("days") ?: return todayJson
        if (days.length() == 0) return todayJson
        // When the snapshot is already on today it is returned as is, so callers that compare
        // strings see no change.
        if (root.optString("date", "").trim() == todayYmd) return todayJson
        var hit: JSONObject? = null
        for (i in 0 until days.length()) {
            val d = days.optJSONObject(i) ?: continue
            if (d.optString("date", "").trim() == todayYmd) {
                hit = d
                break
            }
        }
        if (hit == null) return todayJson
        // A matching day without a courses array leaves the snapshot alone. On a hit, date and
        // week move as well, with week defaulting to 0, and the days array stays for later
        // rollovers.
        val courses = hit.optJSONArray("courses") ?: return todayJson
        root.put("courses", courses)
        root.put("date", hit.optString("date", "").trim())
        root.put("week", hit.optInt("week", 0))
        return root.toString()
    }

    /** 按当前分钟数重判各课程 state/done */
    fun rejudgePhases(todayJson: String, nowMinutes: Int): String {
        if (todayJson.isBlank()) return todayJson
        val root = try { JSONObject(todayJson) } catch (e: Exception) { return todayJson }
        val courses = root.optJSONArray("courses") ?: return todayJson
        if (courses.length() == 0) return todayJson
        for (i in 0 until courses.length()) {
            val c = courses.optJSONObject(i) ?: continue
            val start = parseHhmm(c.optString("start", "")) ?: continue
            val end = parseHhmm(c.optString("end", "")) ?: continue
            // Example with start 08:00 and end 09:40 (480 and 580): 449 gives pending, 450 soon,
            // 480 now and 580 done. Courses with missing or malformed times keep their old state.
            val state = when {
                nowMinutes >= end -> "done"
                nowMinutes >= start -> "now"
                // 开课前 30 分钟内
                nowMinutes >= start - WidgetData.SOON_MINUTES -> "soon"
                else -> "pending"
            }
            c.put("state", state)
            c.put("done", state == "done")
        }
        // The JSON is always re-serialized, even when no state changed.
        return root.toString()
    }

    fun courseBounds(todayJson: String): List<Pair<Int?, Int?>>? {
        if (todayJson.isBlank()) return null
        val root = try { JSONObject(todayJson) } catch (e: Exception) { return null }
        val courses = root.optJSONArray("courses") ?: return null
        // There is one pair per object entry, with a half left null when its time does not parse.
        // Non-object entries are skipped, so the indices count only object entries.
        val out = ArrayList<Pair<Int?, Int?>>(courses.length())
        for (i in 0 until courses.length()) {
            val c = courses.optJSONObject(i) ?: continue
            out.add(parseHhmm(c.optString("start", "")) to parseHhmm(c.optString("end", "")))
        }
        return out
    }

    /** 当日分钟数，不足整分向上取整，封顶 23:59 */
    fun nowMinutesCeil(now: Long = System.currentTimeMillis()): Int {
        val cal = Calendar.getInstance()
        cal.timeInMillis = now
        val m = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        // An exact minute boundary stays as is; otherwise the value rounds up. 08:30:00.000 gives
        // 510, 08:30:15 gives 511, and 23:59:30 would give 1440, which is capped to 1439.
        if (cal.get(Calendar.SECOND) == 0 && cal.get(Calendar.MILLISECOND) == 0) return m
        return (m + 1).coerceAtMost(1439)
    }

    /** "HH:mm" → 当日分钟数，格式不符返回 null */
    fun parseHhmm(s: String): Int? {
        val t = s.trim()
        // Each side needs exactly two characters: "8:30" is rejected, "08:30" gives 510, and
        // "24:00" fails the range check.
        if (t.length != 5 || t[2] != ':') return null
        val h = t.substring(0, 2).toIntOrNull() ?: return null
        val m = t.substring(3, 5).toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    fun nowMinutes(now: Long = System.currentTimeMillis()): Int {
        val cal = Calendar.getInstance()
        cal.timeInMillis = now
        // Seconds are truncated here, unlike in nowMinutesCeil.
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }

    private fun round2(v: Double): Double =
        String.format(Locale.US, "%.2f", v).toDoubleOrNull() ?: v
}
