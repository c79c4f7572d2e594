/*
 * Defines the alert push protocol: raw JSON is parsed into a PushPayload of AlertEvent items and
 * FeeRule thresholds, merged with the previously stored payload, and written back to JSON. During
 * parsing, each event is checked by canIsland, and its island fields (sid, end, start, phase, seg)
 * are cleared unless it qualifies. At display time, islandTitle and courseIslandTitle build a
 * countdown title from those fields, segPhase and minutesLeft. resumeTargets picks one event per
 * already-posted sid to rebuild island tags. The fee and welcome helpers produce fixed sids whose
 * end times fall within the same canIsland bound.
 */
package com.alvito.fee.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * 提醒推送协议：[PushPayload] 的解析、合并、序列化，以及岛标题格式。
 */
object AlertConfig {

    // ---------- 通道 ----------

    const val CH_COURSE = "course"
    const val CH_FEE = "fee"
    const val CH_WAKE = "wake"
    const val CH_SYSTEM = "system"
    const val CH_ISLAND = "island"
    const val CH_WELCOME = "welcome"
    const val CH_CAMPUS = "campus"

    /**
     * normalizeChannel accepts only these names and maps anything else to CH_SYSTEM.
     */
    val CHANNELS = listOf(CH_COURSE, CH_FEE, CH_WAKE, CH_SYSTEM, CH_ISLAND, CH_WELCOME, CH_CAMPUS)

    /** 允许挂岛的通道。 */
    val ISLAND_CHANNELS = listOf(CH_COURSE, CH_FEE, CH_WELCOME)

    // ---------- 常量 ----------

    /** 上课前阶段。 */
    const val PHASE_BEFORE = "before"

    /** 上课中阶段。 */
    const val PHASE_DURING = "during"

    /** 事件过期容差（毫秒）。 */
    const val STALE_MS = 60_000L

    /** 电费岛保留时长：6 小时。 */
    const val FEE_ISLAND_HOLD_MS = 6 * 60 * 60 * 1000L

    /** 欢迎岛保留时长：90 秒。 */
    const val WELCOME_ISLAND_MS = 90_000L

    /** 欢迎岛使用的 sid。 */
    const val WELCOME_ISLAND_SID = "welcome"

    /** 岛屿事件 end 距 now 的上限：6h。 */
    const val MAX_ISLAND_MS = 6 * 60 * 60 * 1000L

    /** pick 默认返回的事件上限。 */
    const val MAX_EVENTS = 200

    /**
     * 所有旧的 notify channel id。
     */
    val LEGACY_NOTIFY_CHANNEL_IDS = listOf(
        CH_COURSE, CH_FEE, CH_WAKE,
        "course_2", "fee_2", "wake_2",
        "course_3", "fee_3", "wake_3",
        "course_4", "fee_4", "wake_4",
        "course_5", "fee_5", "wake_5",
    )

    /**
     * Requires a leading "#" followed by one or more letters, digits, "/", "_", "." or "-";
     * sanitizePath also rejects "//" separately.
     */
    private val PATH_RE = Regex("^#[A-Za-z0-9/_.-]+$")

    /**
     * parseRules reads keys in this order, and feeIsland rejects any key not listed here.
     */
    val FEE_RULE_KEYS = listOf("electricity", "cold_water", "hot_water")

    // ---------- 岛屿与课程时间段计算 ----------

    /** 事件能否挂岛：通道允许、sid 非空、end 在 now 之后且不超过 [MAX_ISLAND_MS]。 */
    fun canIsland(channel: String, sid: String, end: Long, now: Long): Boolean =
        channel in ISLAND_CHANNELS && sid.isNotBlank() && end > now && end - now <= MAX_ISLAND_MS

    /**
     * 课程分段状态：上半节、课间、下半节。
     */
    enum class SegPhase { SEG_NONE, UPPER, BREAK, LOWER }

    /** 判断 now 落在分段课程的哪一段。 */
    fun segPhase(seg: List<LongRange>, now: Long): SegPhase {
        // Fewer than two segments means the course is not split, so callers fall back to plain
        // start/end countdowns.
        if (seg.size < 2) return SegPhase.SEG_NONE
        val firstStart = seg.first().first
        val lastEnd = seg.last().last
        if (now < firstStart || now > lastEnd) return SegPhase.SEG_NONE
        // Ranges are inclusive, so segment i covers first..last. Only index 0 counts as UPPER, and
        // every later segment reports LOWER.
        for ((i, g) in seg.withIndex()) {
            val start = g.first
            val end = g.last
            if (start <= now && now <= end) {
                return if (i == 0) SegPhase.UPPER else SegPhase.LOWER
            }
            if (i + 1 < seg.size) {
                val next = seg[i + 1].first
                // A gap is BREAK only strictly between one segment's last and the next one's
                // first. For example, seg 1000..1999 and 2500..3499 with now=2200 gives BREAK.
                if (now > end && now < next) return SegPhase.BREAK
            }
        }
        return SegPhase.SEG_NONE
    }

    fun courseIslandTitle(
        name: String,
        start: Long,
        end: Long,
        now: Long,
        phase: String = "",
        seg: List<LongRange> = emptyList(),
    ): String? {
        // Returning null here makes islandTitle fall back to the event's own title.
        if (name.isBlank()) return null
        // before：上课前倒计时
        if (phase == PHASE_BEFORE) {
            // The before phase never falls through to the end countdown, so once start has passed,
            // the title is null.
            return if (start > 0 && now < start) "还有 ${minutesLeft(start - now)} 分钟上课 · $name" else null
        }
        // phase=="during" 按 seg 状态机：上半/课间/下半
        if (phase == PHASE_DURING) {
            when (segPhase(seg, now)) {
                SegPhase.UPPER -> {
                    // last is inclusive, so adding 1 gives the exclusive end of the first segment.
                    // With seg[0]=1000..1999 and now=1500, 500 ms remain and minutesLeft gives 1.
                    val b1End = seg[0].last + 1
                    if (now < b1End) return "还有 ${minutesLeft(b1End - now)} 分钟下课 · $name"
                }
                SegPhase.BREAK -> {
                    val next = seg.firstOrNull { it.first > now }
                    if (next != null) return "课间休息 · 还有 ${minutesLeft(next.first - now)} 分钟上课 · $name"
                }
                SegPhase.LOWER -> {
                    // LOWER counts down to the overall course end, not to the end of the current
                    // segment.
                    if (end > 0 && now < end) return "还有 ${minutesLeft(end - now)} 分钟下课 · $name"
                }
                SegPhase.SEG_NONE -> {}
            }
        }
        // Reached for phases other than before and during, or when the during branch produced
        // nothing. A future start wins over a future end.
        if (start > 0 && now < start) return "还有 ${minutesLeft(start - now)} 分钟上课 · $name"
        if (end > 0 && now < end) return "还有 ${minutesLeft(end - now)} 分钟下课 · $name"
        return null
    }

    // 通用建岛标题：课程前缀计时；否则用原 title

    /** 课程标题为空时退回 title。 */
    fun islandTitle(title: String, phase: String, name: String, start: Long, end: Long, now: Long, seg: List<LongRange> = emptyList()): String {
        // An empty phase skips the course logic entirely, so non-course events keep their title.
        val course = if (phase.isNotEmpty()) courseIslandTitle(name, start, end, now, phase, seg) else null
        return course ?: title
    }

    fun islandTitle(e: AlertEvent, now: Long): String =
        islandTitle(e.title, e.phase, e.name, e.start, e.end, now, e.seg)

    /**
     * A tag carries only a name, so that name is both the course name and the fallback title.
     */
    fun islandTitle(tag: IslandTag, now: Long): String =
        islandTitle(tag.name, tag.phase, tag.name, tag.start, tag.end, now, tag.seg)

    /**
     * 找出需要恢复的岛：按 sid 分组未结束的事件，对已发出的 sid 选出当前能给出课程标题的事件。
     */
    fun resumeTargets(
        events: List<AlertEvent>,
        now: Long,
        posted: (sid: String) -> Boolean,
    ): List<IslandTag> {
        // LinkedHashMap keeps sids in the order of their first event, so the output order follows
        // the input.
        val bySid = LinkedHashMap<String, MutableList<AlertEvent>>()
        for (e in events) {
            // Events without a sid or already ended cannot be resumed.
            if (e.sid.isEmpty() || e.end <= now) continue
            bySid.getOrPut(e.sid) { mutableListOf() }.add(e)
        }
        val out = ArrayList<IslandTag>(bySid.size)
        for ((sid, list) in bySid) {
            // Only sids that the caller reports as posted are resumed; others are left alone.
            if (!posted(sid)) continue
            // The first event with a real start lends its title as the name when an event's own
            // name is blank.
            val pick = list.firstOrNull { it.start > 0 } ?: list.first()
            // 优先与当前 phase 相符的事件；都给不出标题就跳过
            val e = list.sortedBy { !matches(it, now) }.firstOrNull {
                courseIslandTitle(it.name.ifBlank { pick.title }, it.start, it.end, now, it.phase, it.seg) != null
            } ?: continue
            // The tag uses the chosen event's times and phase, and pick's title only as a name
            // fallback.
            out.add(IslandTag(sid, e.name.ifBlank { pick.title }, e.start, e.end, e.body, e.phase, e.seg))
        }
        return out
    }

    /** 事件 phase 是否与 now 相符："during" 要求 start<=now；"before" 要求 now<start（无 start 视为相符）。 */
    private fun matches(e: AlertEvent, now: Long): Boolean = when (e.phase) {
        PHASE_DURING -> e.start <= now
        // Without a start, a before event still counts as matching.
        PHASE_BEFORE -> e.start <= 0 || now < e.start
        else -> true
    }

    /** 剩余分钟数，向上取整，至少 1。 */
    internal fun minutesLeft(ms: Long): Long {
        // Zero or negative time still shows 1 minute.
        if (ms <= 0) return 1L
        // Ceiling division: 60_000 gives 1, 60_001 gives 2, and 150_000 gives 3.
        return (ms + 60_000L - 1) / 60_000
    }

    // ---------- 电费岛 / 欢迎岛 ----------

    /** sid=fee|<key>：每个 key 一个岛。 */
    fun feeIslandSid(key: String) = "fee|$key"

    /** fee 通道且 key 在 [FEE_RULE_KEYS] 内时给出电费岛的 (sid, end)。 */
    fun feeIsland(channel: String, key: String, now: Long): Pair<String, Long>? {
        if (channel != CH_FEE) return null
        if (key !in FEE_RULE_KEYS) return null
        val sid = feeIslandSid(key)
        // The hold equals MAX_ISLAND_MS, so the inclusive bound in canIsland admits it exactly.
        val end = now + FEE_ISLAND_HOLD_MS
        if (!canIsland(channel, sid, end, now)) return null
        return sid to end
    }

    /**
     * 欢迎岛：固定 sid，挂 [WELCOME_ISLAND_MS] 后结束。
     */
    fun welcomeIsland(now: Long): Pair<String, Long>? {
        val end = now + WELCOME_ISLAND_MS
        if (!canIsland(CH_WELCOME, WELCOME_ISLAND_SID, end, now)) return null
        return WELCOME_ISLAND_SID to end
    }

    /**
     * 解析电费岛请求数组：空输入或无效 JSON 返回 null，空数组返回空列表，没有有效项返回 null。
     */
    fun parseFeeIslands(json: String?): List<FeeIslandReq>? {
        // Null and whitespace-only input both end up as an empty string and return null.
        val raw = json?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val arr = runCatching { JSONArray(raw) }.getOrElse { return null }
        // An explicit empty array returns an empty list, unlike invalid input, which returns null.
        if (arr.length() == 0) return emptyList()
        val out = ArrayList<FeeIslandReq>(FEE_RULE_KEYS.size)
        for (i in 0 until arr.length()) {
            // Non-object items and items with a blank key are skipped. Fields are trimmed and cut
            // to 64, 120 and 400 characters.
            val o = arr.optJSONObject(i) ?: continue
            val key = o.optString("key", "").trim().take(64)
            if (key.isEmpty()) continue
            val title = o.optString("title", "").trim().take(120)
            val body = o.optString("body", "").trim().take(400)
            out.add(FeeIslandReq(key, title, body))
        }
        // A non-empty array with no valid items returns null, not an empty list.
        return if (out.isEmpty()) null else out
    }

    /** 规范化 channel 到已知集，未知降到"系统"。 */
    fun normalizeChannel(raw: String?): String {
        return if (raw != null && raw in CHANNELS) raw else CH_SYSTEM
    }

    /** 把 channel 协议名映射到 notify channel id：course/fee/wake 用 _6 版本，其它原样返回。 */
    fun notifyChannelId(protocolName: String): String {
        // Only course, fee and wake are remapped, so none of the ids in LEGACY_NOTIFY_CHANNEL_IDS
        // are ever returned.
        return when (protocolName) {
            CH_COURSE -> "course_6"
            CH_FEE -> "fee_6"
            CH_WAKE -> "wake_6"
            else -> protocolName
        }
    }

    // ---------- 解析 / 合并 / 序列化 ----------

    /** 解析推送正文；空或无效 JSON 返回 [PushPayload.EMPTY]。 */
    fun parse(json: String?): PushPayload {
        if (json.isNullOrBlank()) return PushPayload.EMPTY
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            return PushPayload.EMPTY
        }
        val events = ArrayList<AlertEvent>()
        val arr = root.optJSONArray("events")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Events failing parseEvent validation are dropped silently, not treated as
                // errors.
                val e = parseEvent(o) ?: continue
                events.add(e)
            }
        }
        val rules = parseRules(root.optJSONObject("rules"))
        val generatedAt = root.optLong("generatedAt", 0L)
        // Without an explicit flag, course is true when any event survived parsing. campus
        // likewise defaults to the presence of a campus event.
        val course = root.optBoolean("course", events.isNotEmpty())
        val campus = root.optBoolean("campus", events.any { it.channel == CH_CAMPUS })
        return PushPayload(events, rules, generatedAt, course, campus)
    }

    /**
     * 把新正文与上一次的正文合并：campus 与其它事件分开取舍，
     * 新一侧标记为 false 或为空时保留旧事件。
     */
    fun merge(prevJson: String?, next: PushPayload): PushPayload {
        val prev = parse(prevJson)
        // With nothing stored, the new payload is used unchanged, flags included.
        if (prev.events.isEmpty()) return next
        val isCampus = { e: AlertEvent -> e.channel == CH_CAMPUS }
        val nextCampus = next.events.filter(isCampus)
        val nextOther = next.events.filterNot(isCampus)
        val prevCampus = prev.events.filter(isCampus)
        val prevOther = prev.events.filterNot(isCampus)

        // old is kept when the new side sets the flag false or sends nothing for that group.
        // Example: course=true with no non-campus events and 3 stored ones keeps the 3 and returns
        // course=false.
        fun keep(fresh: List<AlertEvent>, old: List<AlertEvent>, flag: Boolean): Pair<List<AlertEvent>, Boolean> {
            if (old.isEmpty()) return fresh to flag
            if (!flag) return old to false
            if (fresh.isEmpty()) return old to false
            return fresh to true
        }

        val (campusEvents, campus) = keep(nextCampus, prevCampus, next.campus)
        val (otherEvents, course) = keep(nextOther, prevOther, next.course)
        // Non-campus events come before campus ones. Rules and generatedAt come from next.
        return next.copy(events = otherEvents + campusEvents, course = course, campus = campus)
    }

    /**
     * 把配置序列化成 json。
     */
    fun serialize(p: PushPayload): String {
        val root = JSONObject()
        root.put("generatedAt", p.generatedAt)
        // campus is not written, so a later parse derives it from whether any campus event is
        // present.
        root.put("course", p.course)
        val arr = JSONArray()
        for (e in p.events) {
            val o = JSONObject()
            o.put("at", e.at)
            o.put("title", e.title)
            o.put("body", e.body)
            o.put("channel", e.channel)
            o.put("key", e.key)
            o.put("end", e.end)
            o.put("sid", e.sid)
            o.put("start", e.start)
            o.put("phase", e.phase)
            o.put("name", e.name)
            val seg = JSONArray()
            for (g in e.seg) {
                val pair = JSONArray()
                pair.put(g.first)
                // seg is written as [start, exclusive end], the array form parseSeg reads back
                // into the same ranges.
                pair.put(g.last + 1)
                seg.put(pair)
            }
            o.put("seg", seg)
            o.put("quiet", e.quiet)
            o.put("path", e.path)
            arr.put(o)
        }
        root.put("events", arr)
        val rulesObj = JSONObject()
        for ((k, r) in p.rules) {
            val ro = JSONObject()
            ro.put("on", r.on)
            ro.put("min", r.min)
            ro.put("days", r.days)
            rulesObj.put(k, ro)
        }
        root.put("rules", rulesObj)
        return root.toString()
    }

    fun parseEvent(o: JSONObject): AlertEvent? {
        val at = o.optLong("at", 0L)
        // Events need a positive at and a non-blank title. Otherwise they are rejected.
        if (at <= 0) return null
        val title = o.optString("title", "").trim()
        if (title.isEmpty()) return null
        val end0 = o.optLong("end", 0L)
        val sid0 = o.optString("sid", "").trim().take(64)
        val channel = normalizeChannel(o.optString("channel", ""))
        // canIsland is checked against at rather than the current time, so end must be after at
        // and no more than 6 hours past it.
        val isIsland = canIsland(channel, sid0, end0, at)
        return AlertEvent(
            at = at,
            title = title.take(120),
            body = o.optString("body", "").trim().take(400),
            channel = channel,
            key = o.optString("key", "").trim().take(64),
            end = if (isIsland) end0 else 0L,
            sid = if (isIsland) sid0 else "",
            start = if (isIsland) o.optLong("start", 0L) else 0L,
            phase = if (isIsland) o.optString("phase", "").trim().take(16) else "",
            name = o.optString("name", "").trim().take(120),
            seg = if (isIsland) parseSeg(o.optJSONArray("seg")) else emptyList(),
            quiet = o.optBoolean("quiet", false),
            path = sanitizePath(o.optString("path", "")),
        )
    }

    /**
     * 校验相对路径：非空、≤120 字符、起始须为 "#"、无 "//"、只含允许字符。
     * 不通过即返回空串。
     */
    fun sanitizePath(raw: String?): String {
        val s = raw?.trim().orEmpty()
        // "#fee/detail" passes, while "#a//b", "fee" or a path longer than 120 characters returns
        // an empty string.
        if (s.isEmpty() || s.length > 120) return ""
        if (!s.startsWith("#")) return ""
        if (s.contains("//")) return ""
        if (!PATH_RE.matches(s)) return ""
        return s
    }

    /** 解 seg 数组，[start,end) 转 LongRange(start, end-1)；不足两段或有非法段时返回空列表。 */
    internal fun parseSeg(arr: JSONArray?): List<LongRange> {
        // A single segment is treated like none, matching the two-segment minimum in segPhase.
        if (arr == null || arr.length() < 2) return emptyList()
        val out = ArrayList<LongRange>(arr.length())
        for (i in 0 until arr.length()) {
            // 支持两种格式: {start:N,end:M} 对象和 [a,b] 数组
            val obj = arr.optJSONObject(i)
            if (obj != null) {
                val s = obj.optLong("start", 0L)
                val e = obj.optLong("end", 0L)
                // Any invalid element discards the whole list, not just that segment. Ends are
                // exclusive, so {start:1000,end:2000} becomes 1000..1999.
                if (s <= 0 || e <= s) return emptyList()
                out.add(s until e)
            } else {
                // An element that is neither an object nor an array also discards everything.
                val pair = arr.optJSONArray(i) ?: return emptyList()
                if (pair.length() < 2) return emptyList()
                val s = pair.optLong(0, 0L)
                val e = pair.optLong(1, 0L)
                if (s <= 0 || e <= s) return emptyList()
                out.add(s until e)
            }
        }
        return out
    }

    fun parseRules(o: JSONObject?): Map<String, FeeRule> {
        if (o == null) return emptyMap()
        val out = LinkedHashMap<String, FeeRule>()
        for (key in FEE_RULE_KEYS) {
            val ro = o.optJSONObject(key) ?: continue
            // Non-finite numbers become 0.0, and a missing on flag defaults to off.
            val min = ro.optDouble("min", 0.0).let { if (it.isFinite()) it else 0.0 }
            val days = ro.optDouble("days", 0.0).let { if (it.isFinite()) it else 0.0 }
            out[key] = FeeRule(key, ro.optBoolean("on", false), min, days)
        }
        return out
    }

    /**
     * 筛出 at > now - staleMs 的事件，按 at 排序后取前 max 条。
     */
    fun pick(events: List<AlertEvent>, now: Long, max: Int = MAX_EVENTS, staleMs: Long = STALE_MS): List<AlertEvent> {
        // The filter is strict: with now=100_000 and the default 60_000, cutoff is 40_000, so an
        // event at exactly 40_000 is dropped.
        val cutoff = now - staleMs
        return events
            .filter { it.at > cutoff }
            .sortedBy { it.at }
            .take(max.coerceAtLeast(0))
    }

    // ---------- 摘要 ----------

    /** 当前状态的可读摘要：待提醒条数与开启的阈值项数。 */
    fun describe(p: PushPayload): String {
        // Counts every event in the payload, without applying the stale filter that pick uses.
        val active = p.events.size
        val over = p.rules.values.count { it.on }
        return "$active 条待提醒，阈值 $over 项开着"
    }
}
