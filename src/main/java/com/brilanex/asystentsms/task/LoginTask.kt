/*
 * Posts a validate request with the given username and an MD5 hash of the password. It passes the
 * raw response, or the error, to the callback.
 */
package com.brilanex.asystentsms.task

import android.app.ProgressDialog

import com.brilanex.asystentsms.AsystentSMS
import com.brilanex.asystentsms.Consts
import com.brilanex.asystentsms.misc.Functions
import com.brilanex.asystentsms.receiver.ActionResultReceiver

import java.util.HashMap

class LoginTask(private val dialog: ProgressDialog, private val resultReceiver: ActionResultReceiver.ResultReceiverCallBack<String>) : AsyncTaskExecutor<Map<String, String>, Void, Boolean>() {

    override fun doInBackground(values: Map<String, String>): Boolean {

        val postValues = HashMap<String, String?>()
        postValues["method"] = "validate"
        // A missing key is sent as an empty string.
        postValues["username"] = values["username"] ?: ""
        postValues["password"] = Functions.md5(values["password"] ?: "")

        try {
            if (!Functions.isNetworkAvailable(AsystentSMS.appContext))
                throw Exception("Brak internetu")

            val response = Functions.sendPost(Consts.API_URL + "index.php", postValues)
            // The callback is called here, on the background thread, before onPostExecute
            // dismisses the dialog on the main thread.
            resultReceiver.onSuccess(response)

        } catch (e: Exception) {
            e.printStackTrace()
            resultReceiver.onError(e)
            // The Boolean result only drives onPostExecute, which dismisses the dialog either way.
            return false
        }

        return true
    }

    override fun onPreExecute() {
        super.onPreExecute()
        dialog.show()
    }

    override fun onPostExecute(result: Boolean) {
        dialog.dismiss()
    }
}
