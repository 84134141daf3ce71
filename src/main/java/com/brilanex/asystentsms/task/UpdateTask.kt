/*
 * Downloads an APK from the given URL into the app's external files directory as update.apk,
 * showing percentage progress in a ProgressDialog. On success it starts the system installer for
 * that file. Download errors are logged and skip installation, and install errors show a toast.
 */
package com.brilanex.asystentsms.task

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import com.brilanex.asystentsms.AsystentSMS
import com.brilanex.asystentsms.R
import com.brilanex.asystentsms.misc.Functions

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class UpdateTask(private val dialog: ProgressDialog) : AsyncTaskExecutor<String, Int, Boolean>() {

    override fun doInBackground(params: String): Boolean {
        var count: Int = 0
        try {
            val url = URL(params)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                // Requesting identity encoding turns off transparent gzip handling, so
                // contentLength reports the length of the bytes actually read.
                setRequestProperty("Accept-Encoding", "identity")
                requestMethod = "GET"
                doOutput = false
                connect()
            }

            // contentLength is -1 when the server sends no length, and then no progress is
            // published.
            val lengthOfFile = connection.contentLength

            val appDir = (AsystentSMS.appContext.getExternalFilesDir(null)?.absolutePath
                    ?: "")
            val cacheDir = File((appDir))
            cacheDir.mkdirs()

            val outputFile = File(cacheDir, "update.apk")

            if (outputFile.exists()) {
                outputFile.delete()
            }

            FileOutputStream(outputFile).use { fos -> connection.inputStream.use { inputStream ->

                val buffer = ByteArray(1024)
                var total: Long = 0

                // count starts at 0 so the loop is entered. read returns -1 at the end of the
                // stream, which breaks out before writing.
                while (count != -1) {
                    count = inputStream.read(buffer)
                    if(count == -1) break
                    total += count.toLong()
                    fos.write(buffer, 0, count)
                    // Example: with 2048 bytes expected, the first 1024-byte read gives 1024 * 100
                    // / 2048 = 50. Multiplying as Long before dividing keeps small chunks from
                    // rounding down to 0.
                    if (lengthOfFile > 0) publishProgress((total * 100 / lengthOfFile).toInt())
                }
            } }

        } catch (e: Exception) {
            Log.e("UpdateAPP", "Update error! " + e.message)
            return false
        }

        return true
    }

    override fun onPreExecute() {
        super.onPreExecute()
        dialog.isIndeterminate = false
        dialog.max = 100
        dialog.show()
    }

    override fun onProgressUpdate(value: Int) {
        super.onProgressUpdate(value)
        dialog.progress = value
    }

    /**
     * Installation starts only when the download finished without an exception.
     */
    override fun onPostExecute(result: Boolean) {
        dialog.dismiss()
        if (result)
            installApk()
    }

    private fun installApk() {
        try {
            val appDir = (AsystentSMS.appContext.getExternalFilesDir(null)?.absolutePath
                    ?: "")
            val file = File("$appDir/update.apk")
            val intent = Intent(Intent.ACTION_VIEW)
            val uriFile: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uriFile = FileProvider.getUriForFile(AsystentSMS.appContext,
                        AsystentSMS.appContext.packageName + ".provider", file)
                intent.setDataAndType(uriFile, "application/vnd.android.package-archive")
                val resInfoList = AsystentSMS.appContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList) {
                    AsystentSMS.appContext.grantUriPermission(resolveInfo.activityInfo.packageName, uriFile,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
            } else {
                // Older versions pass a plain file URI with EXTRA_NOT_UNKNOWN_SOURCE set.
                intent.run {
                    action = Intent.ACTION_VIEW
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            }
            AsystentSMS.appContext.startActivity(intent)

        } catch (e: Exception) {
            e.printStackTrace()
            // Shows a toast built from the loginFailed string resource and the exception message.
            Functions.displayToast(AsystentSMS.appContext, AsystentSMS.appContext.getString(R.string.loginFailed, e.message))
        }

    }
}
