package com.brilanex.asystentsms.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.brilanex.asystentsms.worker.ProcessingWorker
import com.brilanex.asystentsms.worker.StartWorker

import java.util.concurrent.TimeUnit

class StartBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "android.intent.action.BOOT_COMPLETED" ||
            intent.action == "android.intent.action.ACTION_BOOT_COMPLETED" ||
            intent.action == "android.intent.action.REBOOT" ||
            intent.action == "android.intent.action.QUICKBOOT_POWERON"
        ) {
            WorkManager.getInstance(context).cancelUniqueWork("brilanex_sms_worker")
            WorkManager.getInstance(context).cancelUniqueWork("brilanex_sms_worker_loop")
            val request: PeriodicWorkRequest = PeriodicWorkRequest.Builder(StartWorker::class.java, 15, TimeUnit.MINUTES)
                .build()

            WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(
                    "brilanex_sms_worker",
                    ExistingPeriodicWorkPolicy.KEEP,
                    request
                )
            val request1: OneTimeWorkRequest = OneTimeWorkRequest.Builder(ProcessingWorker::class.java).build()
            WorkManager
                .getInstance(context)
                .enqueueUniqueWork(
                    "brilanex_sms_worker_loop",
                    ExistingWorkPolicy.KEEP,
                    request1
                )
        }
    }
}
