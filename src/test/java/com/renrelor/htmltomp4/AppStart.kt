package com.renrelor.htmltomp4

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: launches the app in Robolectric and prints what its dashboard shows.
 * Surefire leaves it out of the test run; `-Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = AppDriver.launch()
        app.waitFor("HTML → MP4")
        println("The dashboard shows:")
        app.labels().forEach { println("  $it") }
    }
}
