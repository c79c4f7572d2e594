package com.alvito.fee.core

import org.json.JSONObject

/**
 * 后端 /api/overview 应答的解析：是否要求登录，以及
 * bindings.fee.snapshot.items 下的各项费用（余额与近一周每日用量）。
 */
object Overview {

    /** 一项费用；[value] 缺失或非数字时为 null。 */
    data class Fee(val key: String, val label: String, val unit: String, val value: Double?, val week: List<Double>)

    /** 应答为 JSON 且 needLogin 为 true。 */
    fun needLogin(body: String?): Boolean = try {
        !body.isNullOrBlank() && JSONObject(body).optBoolean("needLogin", false)
    } catch (_: Exception) {
        false
    }

    /** 解析失败、要求登录或没有费用项时返回空列表；缺 key 的项跳过。 */
    fun parseFees(body: String?): List<Fee> {
        if (body.isNullOrBlank() || needLogin(body)) return emptyList()
        val items = try {
            JSONObject(body).optJSONObject("bindings")?.optJSONObject("fee")
                ?.optJSONObject("snapshot")?.optJSONArray("items")
        } catch (_: Exception) {
            null
        } ?: return emptyList()
        val out = ArrayList<Fee>(items.length())
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i) ?: continue
            val key = o.optString("key", "").trim()
            if (key.isEmpty()) continue
            val v = if (o.isNull("value")) Double.NaN else o.optDouble("value", Double.NaN)
            val arr = o.optJSONArray("week")
            val week = ArrayList<Double>()
            if (arr != null) for (j in 0 until arr.length()) {
                val d = arr.optDouble(j, Double.NaN)
                if (d.isFinite()) week.add(d)
            }
            out.add(Fee(key, o.optString("label", key), o.optString("unit", ""), if (v.isFinite()) v else null, week))
        }
        return out
    }
}
