/*
 * On boot or reboot broadcasts, restarts the app's background work. It schedules a periodic
 * StartWorker every 15 minutes and a single immediate ProcessingWorker, each under its own unique
 * name.
 */
package com.brilanex.asystentsms.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.brilanex.asystentsms.Consts
import com.brilanex.asystentsms.worker.ProcessingWorker
import com.brilanex.asystentsms.worker.StartWorker

import java.util.concurrent.TimeUnit

class StartBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Both the standard and the quick-boot action strings are matched, so any of these four
        // actions triggers scheduling.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == "android.intent.action.ACTION_BOOT_COMPLETED" ||
            intent.action == Intent.ACTION_REBOOT ||
            intent.action == "android.intent.action.QUICKBOOT_POWERON"
        ) {
            // Cancelling first ends any earlier work under these names, so the KEEP policies below
            // enqueue the new requests instead of keeping the old ones.
            WorkManager.getInstance(context).cancelUniqueWork(Consts.STARTER_WORK_TAG)
            WorkManager.getInstance(context).cancelUniqueWork(Consts.ONETIME_WORK_TAG)
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val request: PeriodicWorkRequest = PeriodicWorkRequest.Builder(StartWorker::class.java, 15, TimeUnit.MINUTES)
                .build()

            WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(
                    Consts.STARTER_WORK_TAG,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request
                )
            val oneTimeRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(ProcessingWorker::class.java).build()
            WorkManager
                .getInstance(context)
                .enqueueUniqueWork(
                    Consts.ONETIME_WORK_TAG,
                    ExistingWorkPolicy.KEEP,
                    oneTimeRequest
                )
        }
    }
}
