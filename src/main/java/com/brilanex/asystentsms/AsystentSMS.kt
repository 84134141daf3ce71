package com.brilanex.asystentsms

import android.app.Application
import android.content.Context

class AsystentSMS : Application() {
    companion object {
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()

        appContext = applicationContext
    }
}
