/*
 * Asks the server for the current app version and reports whether it is newer than the version
 * string written into this code. A spinning ProgressDialog shows while the check runs. On the main
 * thread the result goes to the callback's onSuccess, or a stored error goes to onError.
 */
package com.brilanex.asystentsms.task

import android.app.ProgressDialog
import android.content.Context
import android.util.Log

import com.brilanex.asystentsms.AsystentSMS
import com.brilanex.asystentsms.Consts
import com.brilanex.asystentsms.misc.Functions
import com.brilanex.asystentsms.receiver.ActionResultReceiver

import java.util.HashMap

class CheckForUpdateTask(private val dialog: ProgressDialog, private val resultReceiver: ActionResultReceiver.ResultReceiverCallBack<Boolean>) : AsyncTaskExecutor<String, Void, Boolean>() {
    private var error: Exception? = null

    override fun doInBackground(params: String): Boolean {
        try {
            val postValues = HashMap<String, String?>()

            val sharedPreferences = AsystentSMS.appContext.getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE)
            val username = sharedPreferences.getString(Consts.USERNAME, "") ?: ""
            val password = sharedPreferences.getString(Consts.PASSWORD, "") ?: ""

            postValues[Consts.METHOD] = Consts.CURRENT_VERSION
            postValues[Consts.USERNAME] = username
            postValues[Consts.PASSWORD] = Functions.md5(password)

            return try {
                if (!Functions.isNetworkAvailable(AsystentSMS.appContext)) {
                    throw Exception("Brak internetu")
                }
                val response = Functions.sendPost(params, postValues)
                // Versions are compared part by part as integers. Remote 1.5 against local 1.4.75
                // pairs (1,1) and (5,4), and 5 > 4 gives true. If all shared parts match, the
                // longer remote string counts as newer.
                val remoteVersion = response.split(".").map { Integer.parseInt(it) }
                val currentVersion = "1.4.75".split(".").map { Integer.parseInt(it) }
                val differing = remoteVersion.zip(currentVersion).firstOrNull { it.first != it.second }
                if (differing != null) differing.first > differing.second else remoteVersion.size > currentVersion.size
            } catch (e: Exception) {
                e.printStackTrace()
                // Kept for onPostExecute, which reports it instead of the false returned here. A
                // non-numeric response also ends up here.
                error = e
                false
            }

        } catch (e: Exception) {
            // Failures outside the inner block, such as reading preferences, are only logged and
            // reach the callback as onSuccess(false).
            Log.e("UpdateAPP", "Update error! " + e.message)
            return false
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        dialog.isIndeterminate = true
        dialog.show()
    }

    override fun onPostExecute(result: Boolean) {
        dialog.dismiss()
        val e = error
        if (e != null) resultReceiver.onError(e) else resultReceiver.onSuccess(result)
    }
}
