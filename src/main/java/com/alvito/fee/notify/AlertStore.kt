/*
 * Wraps one private SharedPreferences file holding the alert payload JSON, counters, per-key fee
 * notification stamps, recent-post timestamps and seen campus message IDs. Every write uses
 * apply(), so each setter commits on its own and asynchronously.
 */
package com.alvito.fee.notify

import android.content.Context
import android.content.SharedPreferences
import com.alvito.fee.Const
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.core.PushPayload

/** 提醒配置的本地持久化（SharedPreferences）。 */
class AlertStore(context: Context) {
    private val sp = context.applicationContext
        .getSharedPreferences(Const.PREFS, Context.MODE_PRIVATE)

    var payloadJson: String
        get() = sp.getString(KEY_PAYLOAD, "") ?: ""
        set(v) = sp.edit().putString(KEY_PAYLOAD, v).apply()

    /**
     * A blank stored payload is passed to AlertConfig.parse as null.
     */
    fun payload(): PushPayload = AlertConfig.parse(payloadJson.takeIf { it.isNotBlank() })

    var scheduledCount: Int
        get() = sp.getInt(KEY_COUNT, 0)
        set(v) = sp.edit().putInt(KEY_COUNT, v).apply()

    var lastSyncAt: Long
        get() = sp.getLong(KEY_SYNC_AT, 0)
        set(v) = sp.edit().putLong(KEY_SYNC_AT, v).apply()

    /** 该 key 今天是否已按同一原因通知过（存「日期|原因」，跨日自然不匹配）。 */
    fun feeAlreadyNotifiedToday(key: String, reason: String, dayStamp: String): Boolean {
        val v = sp.getString(KEY_FEE_PREFIX + key, "") ?: ""
        // A stored "day|reason" matches only when both parts are equal, so a new reason on the
        // same day notifies again.
        return v == "$dayStamp|$reason"
    }

    fun markFeeNotified(key: String, reason: String, dayStamp: String) {
        sp.edit().putString(KEY_FEE_PREFIX + key, "$dayStamp|$reason").apply()
    }

    /** 清掉全部已通知记录。 */
    fun clearFeeNotified() {
        val e = sp.edit()
        // Only keys with the fee prefix are removed; posted records and other settings stay.
        sp.all.keys.filter { it.startsWith(KEY_FEE_PREFIX) }.forEach { e.remove(it) }
        e.apply()
    }

    /** 该标题的提醒是否在半小时内已弹过。 */
    fun wasPostedRecently(title: String, now: Long = System.currentTimeMillis()): Boolean =
        isRecent(sp.getLong(keyPosted(title), 0L), now)

    /** 记已弹，并顺手删掉过期的已弹记录。 */
    fun markPosted(title: String, now: Long = System.currentTimeMillis()) {
        val e = sp.edit()
        // Expired posted entries are pruned in the same edit before the new timestamp is written.
        sp.all.keys.filter { it.startsWith(KEY_POSTED_PREFIX) }.forEach {
            if (!isRecent(sp.getLong(it, 0L), now)) e.remove(it)
        }
        e.putLong(keyPosted(title), now).apply()
    }

    /**
     * Titles are keyed by hashCode, so two titles with the same hash share one record.
     */
    private fun keyPosted(title: String) = KEY_POSTED_PREFIX + title.hashCode()

    /** 已见过的校园消息 ID。 */
    fun campusSeen(): Set<String> =
        sp.getStringSet(KEY_CAMPUS_SEEN, emptySet()) ?: emptySet()

    fun setCampusSeen(ids: Set<String>) {
        // The set is copied into a new LinkedHashSet before it is stored.
        sp.edit().putStringSet(KEY_CAMPUS_SEEN, LinkedHashSet(ids)).apply()
    }

    fun campusSeeded(): Boolean = sp.getBoolean(KEY_CAMPUS_SEEDED, false)

    fun setCampusSeeded(value: Boolean) {
        sp.edit().putBoolean(KEY_CAMPUS_SEEDED, value).apply()
    }

    companion object {
        const val KEY_PAYLOAD = "alert_payload"
        const val KEY_COUNT = "alert_scheduled_count"
        const val KEY_SYNC_AT = "alert_sync_at"
        const val KEY_FEE_PREFIX = "fee_notified_"
        const val KEY_POSTED_PREFIX = "posted_"
        const val KEY_CAMPUS_SEEN = "campus_seen_ids"
        const val KEY_CAMPUS_SEEDED = "campus_seeded"
        const val POSTED_WINDOW_MS = 30 * 60_000L

        fun isRecent(at: Long, now: Long, windowMs: Long = POSTED_WINDOW_MS): Boolean =
            at > 0 && now - at >= 0 && now - at < windowMs
    }
}
