/*
 * Fetches outgoing SMS jobs from the server, sends each one over the phone's SMS service and
 * reports every outcome back. doWork checks the sync switch and may wait first, then calls
 * doTheActualProcessingWork. That method posts a fetch request, turns each JSON entry into an
 * SmsMessageInfo and hands it to sendLongSmsMessage. The per-message receiver calls
 * setMessageStatus once every part has answered; that posts the status and updates the shared
 * NotificationSummary. When battery optimization is ignored, the worker enqueues itself again as
 * unique one-time work, which repeats the run.
 */
package com.brilanex.asystentsms.worker

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.SmsManager
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brilanex.asystentsms.Consts
import com.brilanex.asystentsms.MainActivity
import com.brilanex.asystentsms.R
import com.brilanex.asystentsms.misc.Functions
import com.brilanex.asystentsms.misc.NotificationSummary
import com.brilanex.asystentsms.model.SmsMessageInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ProcessingWorker(private val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {
        private const val LOG_TAG = "PROCESSING_WORKER"
    }

    /**
     * Created in doTheActualProcessingWork once a non-empty batch arrives; setMessageStatus
     * dereferences it with !!, so it has to exist before any message is reported.
     */
    private var notificationSummary: NotificationSummary? = null
    /**
     * Read in doWork. It decides both whether the run waits before fetching and whether the
     * finally block schedules the next run.
     */
    private var ignoreBatteryOptimization = true

    override fun doWork(): Result {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)

        // Returning failure here skips processing, so no next run is enqueued; otherwise the
        // worker reports success whenever processing returns, even after a caught exception.
        if (!settings.getBoolean(Consts.SYNC, true)) {
            return Result.failure()
        }

        this.ignoreBatteryOptimization = settings.getBoolean(Consts.IGNORE_BATTERY_OPTIMIZATION, true)

        if (this.ignoreBatteryOptimization) {
            // With the default "3" the loop below calls Functions.sleep(60000) three times before
            // fetching; "0" skips the wait, and a non-numeric value makes parseInt throw.
            val intervalStr = settings.getString(Consts.SYNC_INTERVAL, "3") ?: "3"
            val interval = Integer.parseInt(intervalStr)

            for (i in 0 until interval) {
                Log.d(LOG_TAG, "Let me sleep a moment $i ...")
                Functions.sleep(60000)
            }
        }

        this.doTheActualProcessingWork()
        return Result.success()
    }

    // Report the sending result of a message to the server
    internal fun setMessageStatus(message: SmsMessageInfo) {
        // Credentials come from the private Consts.PREFERENCES file rather than the default
        // preferences, and the password is sent as Functions.md5 of it.
        val preferences = this.context.getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE)
        val username = preferences.getString(Consts.USERNAME, "") ?: ""
        val password = preferences.getString(Consts.PASSWORD, "") ?: ""
        val uuid = message.id ?: ""

        val params = HashMap<String, String>()
        params[Consts.METHOD] = Consts.UPDATE_STATUS
        params[Consts.USERNAME] = username
        params[Consts.PASSWORD] = Functions.md5(password)
        params[Consts.UUID] = uuid

        // A sent message gets status "1" plus a send time in the device's default locale and time
        // zone; every other outcome, radio error or bad entry, gets "0" with no time.
        if (message.isSent) {
            params[Consts.STATUS] = "1"
            params[Consts.SEND_TIME] = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time)
        } else {
            params[Consts.STATUS] = "0"
        }

        // The response is ignored; if the post throws, the exception reaches the caller and the
        // summary counters below are not updated.
        Functions.sendPost(Consts.API_URL + "index.php", params)

        if (message.isSent) {
            notificationSummary!!.sent()
        } else {
            notificationSummary!!.failed()
        }
    }

    // ---------------------------------------------------------------------------------------------
    private fun sendLongSmsMessage(context: Context, message: SmsMessageInfo) {
        // One receiver per message, listening for the action Consts.SENT plus the id, so results
        // of different messages do not mix. Each part's broadcast arrives here: an error code
        // marks the message failed, and the part is counted down either way.
        val receiver = object : BroadcastReceiver() {
            // When the message is sent
            override fun onReceive(context: Context, intent: Intent) {
                when (resultCode) {
                    SmsManager.RESULT_ERROR_GENERIC_FAILURE -> message.fail("Error - Generic failure")
                    SmsManager.RESULT_ERROR_RADIO_OFF -> message.fail("Error - Radio off")
                    SmsManager.RESULT_ERROR_NULL_PDU -> message.fail("Error - Null PDU")
                    SmsManager.RESULT_ERROR_NO_SERVICE -> message.fail("Error - No Service")
                    else -> Unit
                }
                message.reportPartSent()

                // Once the count reaches zero or below, the receiver removes itself, so later
                // broadcasts for this id are not handled.
                if (message.partsToSend <= 0) {
                    Log.i(LOG_TAG, "All message part responses received, unregistering message Id: ${message.id}")
                    context.unregisterReceiver(this)
                    if (message.isFailed) {
                        Log.d(LOG_TAG, "SMS Failure for message id: " + message.id)
                    } else {
                        Log.d(LOG_TAG, "SMS Success for message id: " + message.id)
                    }
                    // onReceive runs on the main thread, so the network post runs on a new thread,
                    // and its exceptions are only printed.
                    Thread {
                        try {
                            setMessageStatus(message)
                        } catch (e: Exception) {
                            println("Exception: " + e.message)
                        }
                    }.start()
                }
            }

        }
        // Registered before sending so that no part's result broadcast arrives without a listener.
        context.registerReceiver(receiver, IntentFilter(Consts.SENT + message.id))

        // whenever you want to send a SMS
        try {
            val smsManager = SmsManager.getDefault()
            val messageParts = smsManager.divideMessage(message.text)
            val pendingIntents: ArrayList<PendingIntent> = ArrayList(messageParts.size)
            // All parts share one identical broadcast intent, so the receiver only counts them; a
            // text split into 3 segments gets 3 intents and needs 3 results.
            message.parts = messageParts.size
            for (i in 0 until messageParts.size) {
                pendingIntents.add(PendingIntent.getBroadcast(context, 0, Intent(Consts.SENT + message.id), PendingIntent.FLAG_IMMUTABLE))
            }
            Log.i(LOG_TAG, "About to send multi-part message Id: ${message.id}")
            smsManager.sendMultipartTextMessage(message.phoneNumber, null, messageParts, pendingIntents, null)
        } catch (e: Exception) {
            // A synchronous send failure removes the receiver and rethrows, so the caller's
            // per-entry catch marks the message failed and reports it.
            context.unregisterReceiver(receiver)
            throw e
        }
    }

    // ---------------------------------------------------------------------------------------------
    private fun doTheActualProcessingWork() {
        val preferences = context.getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE)
        val username = preferences.getString(Consts.USERNAME, "")
        val password = preferences.getString(Consts.PASSWORD, "")

        // With no stored credentials this returns before the try, so the finally block does not
        // run and no follow-up run is enqueued.
        if (username!!.isEmpty() || password!!.isEmpty()) {
            return
        }

        Log.d(LOG_TAG, "Processing work...")

        // Holds the number of fetched entries; it stays 0 when the server answers the literal
        // "null" or an empty array, which triggers the nothing-to-send notification.
        var result = 0
        try {
            val params = HashMap<String, String>()
            params[Consts.METHOD] = Consts.GET_MESSAGES
            params[Consts.USERNAME] = username
            params[Consts.PASSWORD] = Functions.md5(password)

            val response = Functions.sendPost(Consts.API_URL + "index.php", params)

            if (response != "null") {
                val jsonArray = JSONArray(response)

                if (jsonArray.length() > 0) {
                    result = jsonArray.length()

                    notificationSummary = NotificationSummary(result)

                    for (i in 0 until jsonArray.length()) {
                        // When the network drops, the rest of the batch is neither sent nor
                        // reported in this run.
                        if (!Functions.isNetworkAvailable(this.context)) {
                            break
                        }

                        val obj: JSONObject? = jsonArray.getJSONObject(i)
                        if (obj != null) {
                            val message = SmsMessageInfo()
                            var phone: String
                            try {
                                // Non-digits are stripped and only the last nine digits kept: "+48
                                // 600-123-456" becomes "48600123456" and then "600123456".
                                phone = Regex("\\D+").replace(obj.getString(Consts.PHONE), "")
                                val text = obj.getString(Consts.TEXT)
                                val uuid = obj.getString(Consts.UUID)
                                // Keep only the last 9 digits of the number
                                if (phone.length > 9) {
                                    phone = phone.substring(phone.length - 9)
                                }
                                message.text = text
                                message.id = uuid
                                message.phoneNumber = phone
                                sendLongSmsMessage(this.context, message)
                            } catch (e: Exception) {
                                // A missing field or a failed send ends here; the message is
                                // marked failed and its status is posted on this worker thread.
                                message.fail(e.message!!)
                                setMessageStatus(message)
                            }
                        }
                        // Pauses between entries, including after a skipped null entry.
                        Functions.sleep(1000)
                    }
                }
            }
        } catch (e: Exception) {
            // A failed fetch or parse ends the batch and skips the notification, yet the finally
            // block still runs.
            println("Exception: " + e.message)
            return
        } finally {
            if (ignoreBatteryOptimization) {
                //Use OneTimeWorkRequest, repeat the task manually
                val processingWorkRequest = OneTimeWorkRequest.Builder(ProcessingWorker::class.java).build()
                // REPLACE swaps whatever is queued under Consts.ONETIME_WORK_TAG for this new
                // request, so only one follow-up run is kept.
                WorkManager.getInstance(context).enqueueUniqueWork(Consts.ONETIME_WORK_TAG, ExistingWorkPolicy.REPLACE, processingWorkRequest)
            }
        }

        // Notification
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        // The notification shows only when nothing was fetched, and the preference defaults to on;
        // the count formatted into the text is therefore always 0.
        if (settings.getBoolean("notify_nothing_to_send", true)) {
            if (result == 0) {
                val text = String.format(Functions.getString(this.context, R.string.nothing_to_send), result)
                Functions.displayNotification(MainActivity::class.java, this.context, Consts.CHANNEL_NAME, text, "")
            }
        }
    }
}
