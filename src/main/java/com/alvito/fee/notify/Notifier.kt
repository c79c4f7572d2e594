/*
 * Posts the app's reminder notifications and its ongoing "island" notifications, and creates and
 * inspects the notification channels they use. Each posting path calls ensureChannels first, then
 * allowed, and only then notifies. Islands store their end time as the notification's `when`, so
 * islandRemainingMs reads the time left back from the active notifications. Posting an island arms
 * an end alarm through CourseScheduler, and clearIsland disarms it. The channel query methods turn
 * channel state into short status strings or a JSON audit.
 */
package com.alvito.fee.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.alvito.fee.Const
import com.alvito.fee.MainActivity
import com.alvito.fee.R
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.core.FeeIslandReq

import org.json.JSONArray
import org.json.JSONObject

object Notifier {

    private const val SYSTEMUI_PKG = "com.android.systemui"

    // 点击通知打开主界面；有路径时按路径区分 requestCode，避免互相覆盖
    private fun tapIntent(context: Context, path: String): PendingIntent {
        // The sanitized path, not the raw one, decides both the extra and the request code.
        val safePath = AlertConfig.sanitizePath(path)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (safePath.isNotEmpty()) putExtra(Const.EXTRA_OPEN_PATH, safePath)
        }
        // An empty path uses code 0. Any other path uses its non-negative hash, raised to at least
        // 1 so it never shares code 0 with the no-path intent. Because of FLAG_UPDATE_CURRENT,
        // intents with the same code replace each other's extras, so distinct codes keep each
        // path's extra.
        val requestCode = if (safePath.isEmpty()) 0 else (safePath.hashCode() and 0x7FFFFFFF).coerceAtLeast(1)
        return PendingIntent.getActivity(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * getSystemService may return null, so callers use ?. or return early.
     */
    private val Context.notificationManager get() = getSystemService(NotificationManager::class.java)

    /**
     * Turns on vibration and sets the default notification sound, or else the first notification
     * ringtone found. If both are null, setSound is skipped. grantReadable always returns a
     * non-null URI, so the fallback runs only when the default lookup gives null.
     */
    private fun NotificationChannel.loud(context: Context): NotificationChannel {
        enableVibration(true)
        (defaultNotificationSound()?.let { grantReadable(context, it) }
            ?: fallbackSound(context))?.let {
            setSound(it, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
        }
        return this
    }

    /**
     * Grants read access only for content URIs and ignores a failed grant. The URI comes back
     * unchanged either way, so calls can be chained.
     */
    private fun grantReadable(context: Context, uri: Uri): Uri {
        if (uri.scheme == "content") {
            try { context.grantUriPermission(SYSTEMUI_PKG, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            catch (_: Exception) {}
        }
        return uri
    }

    private fun fallbackSound(context: Context): Uri? = try {
        val rm = RingtoneManager(context)
        rm.setType(RingtoneManager.TYPE_NOTIFICATION)
        // Walks the cursor rows until one yields a URI. The result is null when the cursor is null
        // or has no usable row, and use closes the cursor.
        rm.cursor?.use { c -> var r: Uri? = null; while (c.moveToNext() && r == null) r = rm.getRingtoneUri(c.position); r }
            ?.let { grantReadable(context, it) }
    } catch (_: Exception) { null }

    /**
     * Used for the low-importance channels: no sound and no vibration.
     */
    private fun NotificationChannel.quiet(): NotificationChannel {
        enableVibration(false); setSound(null, null); return this
    }

    internal fun defaultNotificationSound(): Uri? =
        try { RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) } catch (_: Exception) { null }

    /**
     * Builds all seven channel definitions on every call but creates only the ones that don't
     * exist yet. Channels already present are left untouched, so edits to these definitions don't
     * reach existing installs.
     */
    fun ensureChannels(context: Context) {
        val mgr = context.notificationManager ?: return
        val needed = listOf(
            NotificationChannel(AlertConfig.notifyChannelId(AlertConfig.CH_COURSE), context.getString(R.string.ch_course), NotificationManager.IMPORTANCE_HIGH).apply { description = context.getString(R.string.ch_course_desc); lockscreenVisibility = Notification.VISIBILITY_PUBLIC }.loud(context),
            NotificationChannel(AlertConfig.notifyChannelId(AlertConfig.CH_FEE), context.getString(R.string.ch_fee), NotificationManager.IMPORTANCE_HIGH).apply { description = context.getString(R.string.ch_fee_desc); lockscreenVisibility = Notification.VISIBILITY_PUBLIC }.loud(context),
            NotificationChannel(AlertConfig.notifyChannelId(AlertConfig.CH_WAKE), context.getString(R.string.ch_wake), NotificationManager.IMPORTANCE_HIGH).apply { description = context.getString(R.string.ch_wake_desc); lockscreenVisibility = Notification.VISIBILITY_PUBLIC }.loud(context),
            NotificationChannel(AlertConfig.CH_SYSTEM, context.getString(R.string.ch_system), NotificationManager.IMPORTANCE_LOW).apply { description = context.getString(R.string.ch_system_desc) }.quiet(),
            NotificationChannel(AlertConfig.CH_ISLAND, context.getString(R.string.ch_island), NotificationManager.IMPORTANCE_LOW).apply { description = context.getString(R.string.ch_island_desc); lockscreenVisibility = Notification.VISIBILITY_PUBLIC }.quiet(),
            NotificationChannel(AlertConfig.CH_WELCOME, context.getString(R.string.ch_welcome), NotificationManager.IMPORTANCE_LOW).apply { description = context.getString(R.string.ch_welcome_desc); lockscreenVisibility = Notification.VISIBILITY_PUBLIC }.quiet(),
            NotificationChannel(AlertConfig.notifyChannelId(AlertConfig.CH_CAMPUS), context.getString(R.string.ch_campus), NotificationManager.IMPORTANCE_HIGH).apply { description = context.getString(R.string.ch_campus_desc); lockscreenVisibility = Notification.VISIBILITY_PUBLIC }.loud(context)
        )
        val missing = needed.filter { mgr.getNotificationChannel(it.id) == null }
        if (missing.isNotEmpty()) mgr.createNotificationChannels(missing)
        // 旧渠道清理只保护前六个渠道（不含 campus）
        val active = needed.take(6).map { it.id }.toSet()
        // Runs on every call. A legacy id is deleted unless it matches one of the first six ids.
        for (id in AlertConfig.LEGACY_NOTIFY_CHANNEL_IDS) if (id !in active) mgr.deleteNotificationChannel(id)
    }

    fun islandSupported(context: Context): Boolean = IslandSupport.capable(context)

    /**
     * Finds the active notification with this island's id and returns its `when` minus now.
     * postIsland sets `when` to the end time, so this is the time left, and it is negative once
     * the end has passed. It returns null if the island isn't showing or if the lookup throws.
     */
    fun islandRemainingMs(context: Context, sid: String): Long? = try {
        val id = islandId(sid)
        NotificationManagerCompat.from(context).activeNotifications.firstOrNull { it.id == id }?.notification?.`when`?.minus(System.currentTimeMillis())
    } catch (_: Exception) { null }

    // 已在岛上且剩余时间超过刷新余量时不重发
    private fun ensureFeeIsland(context: Context, key: String, title: String, body: String) {
        // An empty title means there is nothing to show.
        if (title.isEmpty()) return
        val (sid, end) = AlertConfig.feeIsland(AlertConfig.CH_FEE, key, System.currentTimeMillis()) ?: return
        val remaining = islandRemainingMs(context, sid)
        // The margin is three hours. An island with 5 h left is kept as is. One with 2 h left is
        // posted again with the freshly computed end.
        if (remaining != null && remaining > REFRESH_MARGIN_MS) return
        postIsland(context, sid, title, body, end)
    }

    // on 为空则全部收岛；不在 on 中的规则收岛，其余补发；返回收起的数量
    fun syncFeeIslands(context: Context, on: List<FeeIslandReq>): Int {
        var cleared = 0
        // Walks the fixed rule keys, not `on`. Requests with unknown keys are ignored, and if a
        // key appears twice, the first request wins.
        for (key in AlertConfig.FEE_RULE_KEYS) {
            val req = on.firstOrNull { it.key == key }
            // Counts only islands that were showing before the cancel.
            if (req == null) { if (clearIsland(context, AlertConfig.feeIslandSid(key))) cleared++ }
            else ensureFeeIsland(context, key, req.title, req.body)
        }
        return cleared
    }

    fun postWelcomeIsland(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        // Channels must exist before channelEnabled can find the welcome channel.
        ensureChannels(context)
        // 先清旧欢迎岛，再检查是否可以展示。
        clearIsland(context, AlertConfig.WELCOME_ISLAND_SID)
        if (!islandSupported(context) || !channelEnabled(context, AlertConfig.CH_WELCOME) || !allowed(context)) return false
        val (sid, end) = AlertConfig.welcomeIsland(now) ?: return false
        return postIsland(context, sid, context.getString(R.string.welcome_island_title), context.getString(R.string.welcome_island_body), end)
    }

    /**
     * Returns "off" if the channel is missing, the lookup throws, or importance is NONE. Returns
     * "silent" if the channel has no sound and no vibration, and "ok" otherwise. For example, a
     * channel made by quiet() reports "silent" unless the user has changed it.
     */
    fun channelLevel(context: Context, channel: String): String {
        val ch = try {
            context.notificationManager?.getNotificationChannel(AlertConfig.notifyChannelId(channel))
        } catch (_: Exception) { null } ?: return "off"
        if (ch.importance == NotificationManager.IMPORTANCE_NONE) return "off"
        return if (ch.sound == null && !ch.shouldVibrate()) "silent" else "ok"
    }

    fun channelSoundKind(context: Context, channel: String): String =
        channelSoundKindById(context, AlertConfig.notifyChannelId(channel))

    // 逐个列出 course / fee / wake 渠道的 importance、声音、震动与名称
    fun channelAudit(context: Context): JSONArray {
        // If the manager can't be obtained, the array is empty. Otherwise it always holds three
        // entries, in the order course, fee, wake.
        val mgr = try { context.notificationManager } catch (_: Exception) { null }
        val out = JSONArray()
        if (mgr == null) return out
        for (proto in listOf(AlertConfig.CH_COURSE, AlertConfig.CH_FEE, AlertConfig.CH_WAKE)) {
            val id = AlertConfig.notifyChannelId(proto)
            val ch = try { mgr.getNotificationChannel(id) } catch (_: Exception) { null }
            out.put(JSONObject().apply {
                put("proto", proto)
                put("id", id)
                // A missing channel gets only proto, id and exists=false.
                if (ch == null) { put("exists", false) } else {
                    put("exists", true)
                    put("importance", ch.importance)
                    put("importanceLabel", importanceLabel(ch.importance))
                    // JSONObject.NULL keeps the key present when there is no sound.
                    put("sound", ch.sound?.toString() ?: JSONObject.NULL)
                    put("vibrate", ch.shouldVibrate())
                    put("name", ch.name?.toString().orEmpty())
                }
            })
        }
        return out
    }

    /**
     * Values outside the five known levels keep the raw number, so 7 becomes "UNKNOWN(7)".
     */
    private fun importanceLabel(v: Int) = when (v) {
        NotificationManager.IMPORTANCE_NONE -> "NONE"
        NotificationManager.IMPORTANCE_MIN -> "MIN"
        NotificationManager.IMPORTANCE_LOW -> "LOW"
        NotificationManager.IMPORTANCE_DEFAULT -> "DEFAULT"
        NotificationManager.IMPORTANCE_HIGH -> "HIGH"
        else -> "UNKNOWN($v)"
    }

    /**
     * Returns "off" (missing or disabled), "none" (no sound, or a sound that can't be resolved),
     * "default" or "other".
     */
    fun channelSoundKindById(context: Context, id: String): String {
        val ch = try { context.notificationManager?.getNotificationChannel(id) } catch (_: Exception) { null }
            ?: return "off"
        if (ch.importance == NotificationManager.IMPORTANCE_NONE) return "off"
        val sound = ch.sound ?: return "none"
        val defaultUri = defaultNotificationSound()?.toString()
        // The match is a substring check in either direction, so a sound URI that contains, or is
        // contained in, the default URI string counts as "default".
        if (defaultUri != null && (sound.toString().contains(defaultUri) || defaultUri.contains(sound.toString()))) return "default"
        // "other" only when RingtoneManager can build a Ringtone for the URI. Otherwise the sound
        // is treated as absent.
        return if (recognizable(context, ch.sound)) "other" else "none"
    }

    private fun recognizable(context: Context, uri: Uri?): Boolean = try {
        uri != null && RingtoneManager.getRingtone(context, uri) != null
    } catch (_: Exception) { false }

    /**
     * Only the fee channel gets the drop icon; every other channel, including the service icon,
     * gets the bell.
     */
    private fun smallIcon(channel: String) =
        if (channel == AlertConfig.CH_FEE) R.drawable.ic_notify_drop else R.drawable.ic_notify_bell

    fun serviceSmallIcon(): Int = smallIcon(AlertConfig.CH_SYSTEM)

    /**
     * Returns false when notifications are disabled or notify throws SecurityException. Posting
     * again with the same id replaces the earlier notification.
     */
    fun post(context: Context, channel: String, id: Int, title: String, body: String, path: String = ""): Boolean {
        ensureChannels(context)
        if (!allowed(context)) return false
        val builder = NotificationCompat.Builder(context, AlertConfig.notifyChannelId(channel))
            .setSmallIcon(smallIcon(channel))
            .setColor(ContextCompat.getColor(context, R.color.brand))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tapIntent(context, path))
            .setAutoCancel(true)
            .setCategory(if (channel == AlertConfig.CH_WAKE) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        return try {
            NotificationManagerCompat.from(context).notify(id, builder.build())
            true
        } catch (_: SecurityException) { false }
    }

    fun postIsland(context: Context, sid: String, title: String, body: String, end: Long, countdown: Boolean = false): Boolean {
        // Preconditions: a non-blank sid and an end still in the future, then island support and
        // notification permission.
        if (sid.isBlank() || end <= System.currentTimeMillis()) return false
        if (!islandSupported(context)) return false
        ensureChannels(context)
        if (!allowed(context)) return false
        // Setting `when` to end lets islandRemainingMs recover the end time later.
        val b = NotificationCompat.Builder(context, AlertConfig.CH_ISLAND)
            .setSmallIcon(R.drawable.ic_notify_bell)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tapIntent(context, ""))
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setShowWhen(true)
            .setWhen(end)
        // With countdown set, the chronometer counts down toward `when`, that is, toward end.
        if (countdown) {
            b.setUsesChronometer(true)
            b.setChronometerCountDown(true)
        }
        val notification = b
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // 请求系统将该持续通知提升显示
        notification.extras.putBoolean(Const.EXTRA_REQUEST_PROMOTED_ONGOING, true)
        return try {
            NotificationManagerCompat.from(context).notify(islandId(sid), notification)
            // The end alarm is armed only after notify succeeds.
            CourseScheduler.armIslandEnd(context, sid, end)
            if (sid == AlertConfig.WELCOME_ISLAND_SID) {
                // 到期后由 Worker 和主线程延时任务分别清理欢迎岛。
                WelcomeIslandCleanupWorker.schedule(context, end)
                // The delay is end minus now plus 750 ms, never less than 750. An end 10 s away
                // fires about 10.75 s later. At that point the island is cleared only if it is
                // still showing and has at most 1.5 s left. If it has since been posted again with
                // a later end, it is left alone.
                Handler(Looper.getMainLooper()).postDelayed({
                    if ((islandRemainingMs(context.applicationContext, sid) ?: return@postDelayed) <= WELCOME_CLEANUP_MAX_REMAINING_MS) clearIsland(context.applicationContext, sid)
                }, (end - System.currentTimeMillis() + 750L).coerceAtLeast(750L))
            }
            true
        } catch (_: SecurityException) { false }
    }

    // 返回该 sid 在清除前是否仍在岛上
    fun clearIsland(context: Context, sid: String): Boolean {
        // An empty sid clears nothing and reports false.
        if (sid.isEmpty()) return false
        // Checked before the cancel, because afterwards the island would never be found.
        val wasOnIsland = islandRemainingMs(context, sid) != null
        NotificationManagerCompat.from(context).cancel(islandId(sid))
        // Both the end alarm and the tick alarm for this sid are disarmed, even if the island
        // wasn't showing.
        CourseScheduler.disarmIslandEnd(context, sid)
        CourseScheduler.disarmIslandTick(context, sid)
        return wasOnIsland
    }

    /**
     * stableId yields 0..99999, so island ids fall in 100000..199999. Two sids whose keys hash to
     * the same value share one id.
     */
    fun islandId(sid: String): Int = ISLAND_ID_BASE + stableId("island|$sid", "")

    fun allowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * The key is used when non-empty, otherwise the title. The masked hash modulo 100000 gives a
     * value from 0 to 99999.
     */
    fun stableId(key: String, title: String): Int =
        ((if (key.isNotEmpty()) key else title).hashCode() and 0x7FFFFFFF) % 100_000

    /**
     * Only importance is checked: a channel with no sound still counts as enabled. A missing
     * manager or channel gives false.
     */
    fun channelEnabled(context: Context, channelId: String): Boolean {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return false
        val ch = mgr.getNotificationChannel(AlertConfig.notifyChannelId(channelId)) ?: return false
        return ch.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * 10_800_000 ms is three hours.
     */
    private const val REFRESH_MARGIN_MS = 10_800_000L
    private const val ISLAND_ID_BASE = 100_000
    /**
     * The main-thread welcome cleanup acts only when at most this much time, 1.5 s, is left.
     */
    private const val WELCOME_CLEANUP_MAX_REMAINING_MS = 1_500L
}
