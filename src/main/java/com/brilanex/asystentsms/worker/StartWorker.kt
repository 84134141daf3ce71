/*
 * Restarts the processing chain. It cancels any unique work named Consts.ONETIME_WORK_TAG, then
 * enqueues a fresh ProcessingWorker under that name. Because the cancel comes first, KEEP does not
 * hold on to an older pending run.
 */
package com.brilanex.asystentsms.worker

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brilanex.asystentsms.Consts

class StartWorker(private val currentContext: Context, workerParams: WorkerParameters) : Worker(currentContext, workerParams) {
    override fun doWork(): Result {
        val processingWorkRequest = OneTimeWorkRequest.Builder(ProcessingWorker::class.java).build()
        WorkManager.getInstance(currentContext).cancelUniqueWork(Consts.ONETIME_WORK_TAG)
        WorkManager.getInstance(currentContext).enqueueUniqueWork(Consts.ONETIME_WORK_TAG, ExistingWorkPolicy.KEEP, processingWorkRequest)
        return Result.success()
    }
}
