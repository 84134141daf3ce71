package com.brilanex.asystentsms

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.telephony.SmsManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.android.internal.telephony.ISms
import com.brilanex.asystentsms.misc.Functions
import com.brilanex.asystentsms.worker.ProcessingWorker
import com.brilanex.asystentsms.worker.StartWorker
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class WorkerTest : AppTest() {
    private val workManager get() = WorkManager.getInstance(app)

    /**
     * Finished means succeeded, failed or cancelled. Callers check which.
     */
    private fun run(worker: Class<out androidx.work.ListenableWorker>): WorkInfo {
        val request = OneTimeWorkRequest.from(worker)
        workManager.enqueue(request)
        waitFor { workManager.getWorkInfoById(request.id).get().state.isFinished }
        return workManager.getWorkInfoById(request.id).get()
    }

    private fun notificationTitles() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun processingFailsWithSyncOff() {
        signIn()
        settings("sync" to false)
        // With sync off the worker fails without contacting the panel.
        assertEquals(WorkInfo.State.FAILED, run(ProcessingWorker::class.java).state)
        assertTrue(posts.isEmpty())
    }

    @Test
    fun processingSendsEachMessageAndReportsItsResult() {
        signIn()
        settings("ignore_battery_optimization" to false)
        answers["get"] = """[{"uuid":"a1","phone":"500111222","text":"Płatność"},
            {"uuid":"a2","phone":"+48 (600) 100-200","text":"Wizyta"}]"""
        // Robolectric's device has no SMS service: give it one that answers with defaults
        val service = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) {
                // Every int call answers 1, every boolean false and every binder a fresh Binder.
                // Everything else is null.
                Int::class.javaPrimitiveType -> 1
                Boolean::class.javaPrimitiveType -> false
                IBinder::class.java -> Binder()
                else -> null
            }
        } as ISms
        ShadowServiceManager.addBinderService("isms", ISms::class.java, service)
        assertEquals(WorkInfo.State.SUCCEEDED, run(ProcessingWorker::class.java).state)
        assertEquals(mapOf("method" to "get", "username" to "jan@example.com", "password" to Functions.md5("tajne1")), posts[0])
        val sms = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        // The last message went to the second entry, its number stripped of "+48", spaces,
        // brackets and dashes.
        assertEquals("600100200" to listOf("Wizyta"), sms.destinationAddress to sms.parts)

        // Each send reports back through an action "sent" + uuid. OK becomes status 1 with a
        // send_time; a failure becomes status 0 with none.
        app.sendOrderedBroadcast(Intent("senta1"), null, null, null, Activity.RESULT_OK, null, null)
        app.sendOrderedBroadcast(Intent("senta2"), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null)
        waitFor { posted("update").size == 2 && notificationTitles().isNotEmpty() }
        val updates = posted("update").associateBy { it["uuid"] }
        assertEquals("1", updates["a1"]!!["status"])
        assertTrue(updates["a1"]!!["send_time"]!!.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(listOf("0", null), listOf(updates["a2"]!!["status"], updates["a2"]!!["send_time"]))
        // One of two sent gives the title sent_count(1, 2).
        assertEquals(listOf(app.getString(R.string.sent_count, 1, 2)), notificationTitles())
    }

    @Test
    fun processingWithNothingToSendNotifiesSo() {
        signIn()
        settings("ignore_battery_optimization" to false)
        // No "get" answer means the body "null", so there is nothing to send and the count is 0.
        assertEquals(WorkInfo.State.SUCCEEDED, run(ProcessingWorker::class.java).state)
        assertEquals(listOf(app.getString(R.string.nothing_to_send, 0)), notificationTitles())
    }

    @Test
    fun bootSchedulesBothWorks() {
        // Boot schedules both works even with sync off.
        settings("sync" to false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { works("brilanex_sms_worker").isNotEmpty() && works("brilanex_sms_worker_loop").isNotEmpty() }
        assertTrue(works("brilanex_sms_worker")[0].tags.contains(StartWorker::class.java.name))
        assertTrue(works("brilanex_sms_worker_loop").all { it.tags.contains(ProcessingWorker::class.java.name) })
    }

    @Test
    fun startWorkerReplacesTheLoopWithOneProcessingRun() {
        settings("sync" to false)
        // 15 minutes is WorkManager's minimum period. KEEP leaves this request in place until
        // StartWorker replaces it.
        val periodic = PeriodicWorkRequest.Builder(ProcessingWorker::class.java, 15, TimeUnit.MINUTES).build()
        workManager.enqueueUniquePeriodicWork("brilanex_sms_worker_loop", ExistingPeriodicWorkPolicy.KEEP, periodic)
        assertEquals(WorkInfo.State.SUCCEEDED, run(StartWorker::class.java).state)
        // Replacement shows as a new id under the loop's name.
        waitFor { works("brilanex_sms_worker_loop").let { it.isNotEmpty() && it.none { work -> work.id == periodic.id } } }
        assertTrue(works("brilanex_sms_worker_loop").all { it.tags.contains(ProcessingWorker::class.java.name) })
    }
}
