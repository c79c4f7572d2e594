package com.alvito.fee.notify

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/** 电池优化豁免与厂商自启动设置的入口；打不开时退到应用详情页。 */
object BatteryOpt {

    /** 常见厂商的自启动管理页。 */
    private val AUTO_START = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"),
    )
    private val OEMS = setOf("xiaomi", "redmi", "huawei", "honor", "oppo", "oneplus", "realme", "vivo", "iqoo", "meizu")

    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)

    /** 未豁免时弹系统的豁免请求，已豁免时打开电池优化列表。 */
    fun requestIgnoreBatteryOptimizations(activity: Activity) {
        val intent = if (isIgnoringBatteryOptimizations(activity)) {
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        } else {
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(activity))
        }
        if (!tryStart(activity, intent)) openAppDetails(activity)
    }

    /** 依次尝试厂商自启动页，都没有时打开应用详情页。 */
    fun openAutoStartSettings(activity: Activity) {
        for (c in AUTO_START) {
            val intent = Intent().setComponent(c)
            if (intent.resolveActivity(activity.packageManager) != null && tryStart(activity, intent)) return
        }
        openAppDetails(activity)
    }

    fun looksLikeOemRom(): Boolean = Build.MANUFACTURER.orEmpty().lowercase() in OEMS

    private fun openAppDetails(activity: Activity) {
        tryStart(activity, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(activity)))
    }

    private fun packageUri(context: Context): Uri = Uri.fromParts("package", context.packageName, null)

    private fun tryStart(activity: Activity, intent: Intent): Boolean = try {
        activity.startActivity(intent)
        true
    } catch (_: Exception) {
        false
    }
}
