package com.brilanex.asystentsms

import android.app.Application
import android.content.Context
import androidx.work.Configuration

class AsystentSMS : Application(), Configuration.Provider {
    companion object {
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()

        appContext = applicationContext
    }

    // WorkManager starts on demand, from its first getInstance call
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
