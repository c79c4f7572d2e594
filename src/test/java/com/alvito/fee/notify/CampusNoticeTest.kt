package com.alvito.fee.notify

import androidx.work.WorkInfo
import com.alvito.fee.Portal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import portal.PortalBackend.Notice

@RunWith(RobolectricTestRunner::class)
class CampusNoticeTest {
    @Test
    fun secondRoundPostsNewSignupAndSigninNotices() {
        val nm = Portal.notifications()
        Portal.pointApp()
        val notices = Portal.backend.notices
        notices.clear()
        notices.add(Notice("c0", "signup.approved", "a0", "旧通过", "首轮已有", false))

        assertEquals(WorkInfo.State.SUCCEEDED, Portal.runWork(CampusCheckWorker::class.java))
        assertEquals(0, nm.allNotifications.size)

        notices.add(Notice("c1", "signup.approved", "a1", "报名已通过", "志愿者", false))
        notices.add(Notice("c2", "signin.start", "a2", "签到开始", "请签到", false))
        notices.add(Notice("c3", "signup.approved", "a3", "已读", "不发", true))
        notices.add(Notice("c4", "comment.reply", "a4", "别的类型", "不发", false))
        Portal.runWork(CampusCheckWorker::class.java)

        val paths = nm.allNotifications.map {
            shadowOf(it.contentIntent).savedIntent.getStringExtra("com.alvito.fee.OPEN_PATH")
        }.sorted()
        assertEquals(listOf("#campus/act/a1", "#campus/signin/a2"), paths)
        assertEquals(setOf("campus"), nm.allNotifications.map { it.channelId }.toSet())
    }
}
