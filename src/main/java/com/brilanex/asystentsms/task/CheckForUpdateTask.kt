package com.brilanex.asystentsms.task

import android.app.ProgressDialog
import android.content.Context
import android.util.Log

import com.brilanex.asystentsms.AsystentSMS
import com.brilanex.asystentsms.misc.Functions
import com.brilanex.asystentsms.receiver.ActionResultReceiver

import java.util.HashMap

class CheckForUpdateTask(private val dialog: ProgressDialog, private val resultReceiver: ActionResultReceiver.ResultReceiverCallBack<Boolean>) : AsyncTaskExecutor<String, Void, Boolean>() {

    override fun doInBackground(params: String): Boolean {
        var downloadUrl: String
        try {
            downloadUrl = params
            val postValues = HashMap<String, String?>()

            val sharedPreferences = AsystentSMS.getAppContext().getSharedPreferences("preferences", Context.MODE_PRIVATE)
            val username = sharedPreferences.getString("username", "") ?: ""
            val password = sharedPreferences.getString("password", "") ?: ""

            postValues["method"] = "currentVersion"
            postValues["username"] = username
            postValues["password"] = Functions.md5(password)

            val response: String
            return try {
                if (!Functions.isNetworkAvailable(AsystentSMS.getAppContext())) {
                    throw Exception("Brak internetu")
                }
                response = Functions.sendPost(downloadUrl, postValues)
                val remoteVersion = java.lang.Float.parseFloat(response.replaceFirst(".", ""))
                val currentVersion = java.lang.Float.parseFloat("1.4.75".replaceFirst(".", ""))
                remoteVersion > currentVersion
            } catch (e: Exception) {
                e.printStackTrace()
                resultReceiver.onError(e)
                false
            }

        } catch (e: Exception) {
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
        resultReceiver.onSuccess(result)
    }
}
