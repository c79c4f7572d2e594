/*
 * Shared constants for the local web server address, the default backend, notification extras and
 * the preferences file name.
 */
package com.alvito.fee

/** App-wide constants: URLs, prefs keys, asset paths and filing strings. */
object Const {
    const val ASSET_ROOT = "www"
    const val DEFAULT_BACKEND = "https://www.campus-portal.example"
    const val ICP_NO = "粤ICP备0000000000号"
    const val ICP_URL = "https://beian.miit.gov.cn/"

    // Notification extra requesting promoted ongoing display.
    const val EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing"
    /** Notification PendingIntent extra: a path to open on tap. */
    const val EXTRA_OPEN_PATH = "com.alvito.fee.OPEN_PATH"

    const val LOCAL_HOST = "127.0.0.1"
    const val LOCAL_PORT = 18453

    /**
     * Backend opens its SharedPreferences under this name.
     */
    const val PREFS = "zcst_native"

    /** Local home page URL served on [LOCAL_HOST]. */
    fun homeUrl(port: Int = LOCAL_PORT): String = "http://$LOCAL_HOST:$port/"
}
