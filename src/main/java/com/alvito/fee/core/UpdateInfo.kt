package com.alvito.fee.core

/**
 * 服务端 [/api/update/latest] 的数据类型 — 一份"有更新"的清单。
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    /** 下载 URL。 */
    val url: String,
    /** apk 字节数(0 表示未知,UI 不显示)。 */
    val size: Long,
    /** apk 的 SHA-256 hex(全小写)。空则跳过校验。 */
    val sha256: String,
    /** 更新日志(纯文本,UI 直接显示)。 */
    val notes: String,
    /** 频道:stable / beta。 */
    val channel: String = "stable",
    /** 是否强制更新。 */
    val force: Boolean = false
) {
    /** 体积文案:无值 / 小于 1 KB 返回空串。 */
    val sizeText: String
        get() = UpdateMeta.humanSize(size)
}
