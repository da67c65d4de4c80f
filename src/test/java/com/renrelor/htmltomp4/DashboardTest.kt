package com.renrelor.htmltomp4

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    @Test
    fun launchedAppShowsBothConversionsOnTheDashboard() {
        val app = AppDriver.launch()
        app.waitFor("HTML → MP4")
        assertTrue(app.clickables("HTML → MP4").isNotEmpty())
        assertTrue(app.clickables("Video → HTML").isNotEmpty())
    }
}
