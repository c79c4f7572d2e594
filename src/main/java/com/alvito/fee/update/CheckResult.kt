package com.alvito.fee.update

import com.alvito.fee.core.UpdateInfo

/** [UpdateManager.check] 的结果。 */
sealed class CheckResult {
    data class Newer(val info: UpdateInfo) : CheckResult()
    data class UpToDate(val versionName: String) : CheckResult()
    data class Failed(val message: String) : CheckResult()
}
