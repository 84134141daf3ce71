package com.brilanex.asystentsms.worker

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

class StartWorker(private val currentContext: Context, workerParams: WorkerParameters) : Worker(currentContext, workerParams) {
    override fun doWork(): Result {
        val uploadWorkRequest = OneTimeWorkRequest.Builder(ProcessingWorker::class.java).build()
        WorkManager.getInstance(currentContext).cancelUniqueWork("brilanex_sms_worker_loop")
        WorkManager.getInstance(currentContext).enqueueUniqueWork("brilanex_sms_worker_loop", ExistingWorkPolicy.KEEP, uploadWorkRequest)
        return Result.success()
    }
}
