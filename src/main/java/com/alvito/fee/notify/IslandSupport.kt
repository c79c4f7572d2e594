package com.alvito.fee.notify

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.alvito.fee.core.AlertConfig

/**
 * 「灵动岛」（请求提升显示的常驻通知）的能力判断：
 * 通知通道（API 26 起）即可贴常驻通知；系统有 canPostPromotedNotifications 时可被提升显示。
 */
object IslandSupport {
    enum class Verdict { PROMOTED, ONGOING, BLOCKED, UNSUPPORTED }

    data class Diagnosis(val verdict: Verdict, val reason: String, val osLabel: String, val apiPresent: Boolean)

    fun capable(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /** 能贴，且通知权限与 island 通道都开着。 */
    fun canPost(context: Context): Boolean =
        capable(context) && Notifier.allowed(context) && Notifier.channelEnabled(context, AlertConfig.CH_ISLAND)

    fun diagnose(context: Context): Diagnosis {
        val nm = context.getSystemService(NotificationManager::class.java)
        val method = try {
            NotificationManager::class.java.getMethod("canPostPromotedNotifications")
        } catch (_: Exception) {
            null
        }
        val os = "${Build.MANUFACTURER} Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val (verdict, reason) = when {
            !capable(context) -> Verdict.UNSUPPORTED to "系统低于 Android 8，没有通知通道"
            !canPost(context) -> Verdict.BLOCKED to "通知权限或灵动岛通道被关闭"
            method != null && (try { method.invoke(nm) == true } catch (_: Exception) { false }) ->
                Verdict.PROMOTED to "系统允许提升显示"
            else -> Verdict.ONGOING to "以常驻通知显示"
        }
        return Diagnosis(verdict, reason, os, method != null)
    }
}
