/*
 * Checks the dashboard of the launched app in Robolectric. Both conversion entries must be
 * clickable. A picker that is closed without a file must leave the dashboard in place and must not
 * open the video export settings.
 */
package com.renrelor.htmltomp4

import android.app.Activity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    @Test
    fun launchedAppShowsBothConversionsOnTheDashboard() {
        val app = AppDriver.launch()
        app.waitFor("HTML → MP4")
        assertTrue(app.clickables("HTML → MP4").isNotEmpty())
        assertTrue(app.clickables("Video → HTML").isNotEmpty())
    }

    @Test
    fun pickerClosedWithoutAFileStaysOnTheDashboard() {
        val app = AppDriver.launch()
        app.click("Video → HTML")
        val picker = shadowOf(app.activity)
        // The picker's intent is answered with RESULT_CANCELED and a null Intent, as when the user
        // backs out of the picker without choosing a file.
        picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        app.idle(1500)
        assertTrue(app.shows("HTML → MP4"))
        assertFalse(app.shows("HTML export settings"))
    }
}
