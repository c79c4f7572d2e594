@file:JvmName("FeeCheckWorkerKt")

package com.alvito.fee.notify

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 当日日期串 yyyy-MM-dd（设备默认时区），用作费用通知按日去重的键。
 */
internal fun dayStamp(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
