/*
 * Application subclass whose onCreate just calls the platform default.
 */
package com.renrelor.htmltomp4

import android.app.Application

class HtmlToMp4App : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
