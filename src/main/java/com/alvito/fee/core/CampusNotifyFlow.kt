/*
 * Turns a campus notice list response into Notice records and decides which new entries to post as
 * standalone notifications. It returns the updated seen-id set together with that decision.
 * Callers first parse, then pass the result and their stored seen set into plan. They then persist
 * Plan.seen for the next round, and use pathFor and stableKey for each posted entry's link and
 * identity.
 */
package com.alvito.fee.core

import org.json.JSONObject

/**
 * 校园通知流的提醒决策（纯逻辑）。
 *
 * signup.approved / signin.start 两类新条目逐条发独立通知，其余类型不进 [Plan.post]。
 * 本对象只做解析与 plan 决策，发通知等副作用由调用方执行。
 */
object CampusNotifyFlow {

    const val KIND_SIGNUP_APPROVED = "signup.approved"
    const val KIND_SIGNIN_START = "signin.start"
    /** 白名单：可逐条发独立通知的类型。 */
    val KINDS = setOf(KIND_SIGNUP_APPROVED, KIND_SIGNIN_START)

    /** 一条通知流条目（对应 list 响应里的一项）。 */
    data class Notice(
        val id: String,
        val kind: String,
        val activityId: String,
        val title: String,
        val body: String,
        /** 是否已读。 */
        val read: Boolean
    )

    /**
     * 解析 list 响应的 JSON 字符串。
     * 空串 / needLogin / 畸形 / 顶层缺 items → null；
     * 合法空列表 → 空 List。缺 id 或 kind 的条目被跳过。
     */
    fun parse(json: String?): List<Notice>? {
        if (json.isNullOrBlank()) return null
        return try {
            val root = JSONObject(json)
            // A needLogin response is reported as null, the same as malformed JSON, so callers can
            // tell it apart from a valid but empty list.
            if (root.optBoolean("needLogin", false)) return null
            val items = root.optJSONArray("items") ?: return null
            val out = ArrayList<Notice>(items.length())
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val id = item.optString("id", "")
                val kind = item.optString("kind", "")
                // Entries without id or kind are skipped, because plan tracks seen entries by id
                // and filters posts by kind.
                if (id.isEmpty() || kind.isEmpty()) continue
                out.add(Notice(
                    id = id,
                    kind = kind,
                    activityId = item.optString("activityId", ""),
                    title = item.optString("title", ""),
                    body = item.optString("body", ""),
                    read = item.optBoolean("read", false)
                ))
            }
            out
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 条目的直达 path。
     * signin.start → #campus/signin/{aid}；其他类型 → #campus/act/{aid}。
     * 没有 activityId → ""。
     */
    fun pathFor(kind: String, activityId: String): String {
        if (activityId.isEmpty()) return ""
        return when (kind) {
            KIND_SIGNIN_START -> "#campus/signin/$activityId"
            else -> "#campus/act/$activityId"
        }
    }

    data class Plan(val post: List<Notice>, val seen: Set<String>)

    /**
     * 决定本轮发哪些独立通知，并给出新的 seen 集。
     *
     * 1) 新 seen 只保留本轮仍在列表中的旧 id，避免集合无界增长；
     * 2) 本轮每个新条目无论发不发都入 seen；非首次时，
     *    只有「未读 + kind∈[KINDS] + 有 activityId」的才进 [Plan.post]；
     * 3) 首次（firstRun）：只记 seen、不发。
     */
    fun plan(items: List<Notice>, seen: Set<String>, firstRun: Boolean): Plan {
        // 1) 只保留本轮仍在列表中的旧 id
        val nextSeen = LinkedHashSet<String>()
        /**
         * This first pass keeps, in list order, only previously seen ids that are still present.
         * For example, seen {a,b} with items [b,c] gives {b} before new ids are added, so ids that
         * leave the list are forgotten.
         */
        for (n in items) if (seen.contains(n.id)) nextSeen.add(n.id)

        val post = ArrayList<Notice>()
        for (n in items) {
            if (seen.contains(n.id)) continue // 已见过
            // 2) 新条目无论发不发都入 seen
            nextSeen.add(n.id)
            // New ids are already added to seen above, so a first run fills seen silently and the
            // following run posts only entries that appear after it.
            if (firstRun) continue // 3) 首次只记不发
            if (n.read) continue                 // 已读
            if (n.kind !in KINDS) continue       // 非白名单
            if (n.activityId.isEmpty()) continue // 无 activityId
            post.add(n)
        }
        return Plan(post, nextSeen)
    }

    /** 条目的稳定 key：campus-<kind>-<id>。 */
    fun stableKey(n: Notice): String = "campus-${n.kind}-${n.id}"
}
