/*
 * Provides stateless helpers that the rest of the app calls: a multipart form POST over OkHttp,
 * date parsing and formatting with a default pattern, MD5 hashing and day arithmetic, connectivity
 * and running-service checks, SMS sending through the default SmsManager, contact lookup by phone
 * number, a request for exemption from battery optimization, and notification, toast, snackbar and
 * dialog display. The members sit in the companion object, and most of them are marked @JvmStatic,
 * so Java code can call them as Functions.method(). No state is kept between calls. getContact
 * builds its query from splitByLength, and displayToast and messageBox turn resource ids into text
 * through getString.
 */
package com.brilanex.asystentsms.misc

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.ContactsContract
import android.provider.Settings
import android.telephony.SmsManager
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.google.android.material.snackbar.Snackbar
import com.brilanex.asystentsms.R
import com.brilanex.asystentsms.model.ContactVO

import java.io.IOException
import java.math.BigInteger
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

class Functions {
    companion object {

        @JvmStatic
        @Throws(
            KeyManagementException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class
        )
        /**
         * Builds a new client on each call and posts every map entry as a form field, sending a
         * null value as an empty field. It returns the trimmed response body. A non-2xx response
         * or an IOException does not throw; instead it returns the literal text "null", so callers
         * detect failure by comparing against that text. A successful response with no body
         * returns an empty string.
         */
        fun sendPost(url: String, params: Map<String, String?>): String {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .build()

            var response = "null"

            val body = MultipartBody.Builder().apply {
                setType(MultipartBody.FORM)

                for (k in params.keys) {
                    println(k)
                    addFormDataPart(k, params[k] ?: "")
                }
            }.build()

            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

            try {
                // execute() blocks the calling thread until a response arrives or a timeout is
                // hit, so this cannot run on the Android main thread.
                val resp = client.newCall(request).execute()
                if (!resp.isSuccessful) {
                    Log.e("error", resp.message)
                    println(resp.message)
                    // Closing the failed response releases its connection, while on success
                    // string() reads the body and closes it.
                    resp.close()
                } else {
                    return resp.body?.string()?.trim() ?: ""
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return response
        }

        @JvmStatic
        fun strToDate(s: String, format: String): Date? {
            // An empty pattern falls back to a four-digit year, two-digit month and two-digit day,
            // separated by hyphens.
            val format_ = if (format == "") { "yyyy-MM-dd" } else { format }

            val dateFormat = SimpleDateFormat(format_)
            try {
                // Returns null instead of throwing when the start of s does not match the pattern.
                // parse(String) ignores any text that follows a successful match.
                val parsedDate: Date? = dateFormat.parse(s)
                return parsedDate
            } catch (e: ParseException) {
                Log.v("Exception", e.localizedMessage)
            }

            return null
        }

        @JvmStatic
        fun dateToStr(d: Date, format: String): String {
            val format_ = if (format == "") { "yyyy-MM-dd" } else { format }
            // A new formatter is made on each call, so concurrent callers never share one
            // SimpleDateFormat instance.
            val sdf = SimpleDateFormat(format_)

            return sdf.format(d)
        }

        @JvmStatic
        fun md5(s: String): String {
            var digest:  MessageDigest? = null
            try {
                digest = MessageDigest.getInstance("MD5")
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            // Converts the digest to lowercase hex, padded to all 32 digits
            digest!!.update(s.toByteArray(charset("UTF-8")))

            // Signum 1 makes BigInteger read the 16 digest bytes as a non-negative number, so the
            // hex output never carries a minus sign.
            return String.format("%032x", BigInteger(1, digest.digest()))
        }

        /**
         * Divides each epoch-millisecond value by the length of a day before subtracting, so the
         * result counts UTC calendar-day boundaries crossed rather than elapsed 24-hour spans. For
         * example, 23:00 on one UTC day and 01:00 on the next give 1, although only two hours
         * separate them. The result is negative when then is earlier than now.
         */
        fun daysBetween(now: Date, then: Date): Int {
            return (
                (
                    (then.time/(1000*60*60*24)) - (now.time/(1000*60*60*24))
                ).toInt()
            )
        }

        @JvmStatic
        @Throws(Exception::class)
        fun isNetworkAvailable(appContext: Context?): Boolean {
            if (appContext != null) {
                // Connected means the active network exists and reports isConnected. A null
                // context throws instead of returning false.
                val connectivityManager: ConnectivityManager = appContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE
                ) as ConnectivityManager

                val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
                return (activeNetworkInfo != null) && activeNetworkInfo.isConnected
            }

            throw Exception("missing context")
        }

        @JvmStatic
        fun isServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // A service counts as running when its component's fully qualified class name equals
            // serviceClass.name. On recent Android versions this list holds only the caller's own
            // services.
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }

            return false
        }

        @JvmStatic
        fun sleep(ms: Int) {
            try {
                Thread.sleep(ms.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun sendSMS(phoneNo: String?, message: String?): Boolean {
            try {
                val smsManager = SmsManager.getDefault()
                smsManager.sendTextMessage(phoneNo, null, message, null, null)

                return true
            } catch (e: Exception) {
                e.printStackTrace()

                return false
            }
        }

        @JvmStatic
        fun sendMultipartSMS(
            phoneNo: String?,
            message: String?,
            sentIntents: ArrayList<PendingIntent>?,
            deliveryIntents: ArrayList<PendingIntent>?
        ): Boolean {
            try {
                val smsManager = SmsManager.getDefault()

                smsManager.sendMultipartTextMessage(
                    phoneNo,
                    null,
                    smsManager.divideMessage(message),
                    sentIntents,
                    deliveryIntents
                )

                return true
            } catch (e: Exception) {
                e.printStackTrace()

                return false
            }
        }

        @JvmStatic
        fun sendMultipartSMS(
            phoneNo: String?,
            message: ArrayList<String>?,
            sentIntents: ArrayList<PendingIntent>?,
            deliveryIntents: ArrayList<PendingIntent>?
        ): Boolean {
            try {
                val smsManager = SmsManager.getDefault()
                smsManager.sendMultipartTextMessage(
                    phoneNo,
                    null,
                    message,
                    sentIntents,
                    deliveryIntents
                )

                return true
            } catch (e: Exception) {
                e.printStackTrace()

                return false
            }
        }

        @JvmStatic
        fun splitByLength(inputString: String, length: Int): Array<String> {
            var i = 0
            val sb = StringBuilder()

            while (i < inputString.length) {
                val part = inputString.substring(i, minOf(i + length, inputString.length))
                sb.append(part)
                sb.append(",")
                i += length
            }

            // The comma added after the last piece leaves an empty final element, which
            // dropLastWhile removes.
            return sb.toString().split(",".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
        }

        @JvmStatic
        fun getContact(context: Context, phoneNo: String): ContactVO? {
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
            )

            // The number is matched in three-character chunks so differently formatted entries still match
            val phoneNoParts = splitByLength(phoneNo, 3)
            // Only numbers of 7 to 9 characters produce exactly three chunks, and any other length
            // returns null without querying. For example, "123456789" becomes the patterns %123%,
            // %456% and %789%, and each must appear somewhere in NUMBER, in any order.
            return if (phoneNoParts.size == 3) {
                var fulfilledPhoneNo = ""
                for (m in phoneNoParts) {
                    // Each chunk is wrapped in SQL LIKE wildcards and joined with commas. The
                    // joined text is then split back into the three selection arguments bound to
                    // the ? placeholders.
                    fulfilledPhoneNo += "%$m%,"
                }

                val cursor: Cursor? = context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    ContactsContract.CommonDataKinds.Phone.NUMBER +
                        " LIKE ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER +
                        " LIKE ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER +
                        " LIKE ?",
                    fulfilledPhoneNo.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray(),
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
                )

                var contactVO: ContactVO? = null
                if (cursor != null) {
                    // When several contacts match, only the first row in ascending display-name
                    // order is used.
                    if ((cursor.count > 0) && cursor.moveToFirst()) {
                        val name = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                        )
                        val phoneNoDatabase = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                        )
                        val id = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)
                        )
                        val imageUri = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)
                        )

                        // A ContactVO is built only when the display name is not a single space;
                        // otherwise the result stays null.
                        if (!name.equals(" ", ignoreCase = true)) {
                            contactVO = ContactVO()
                            contactVO.contactName = cursor.getString(
                                cursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                                )
                            )
                            contactVO.contactNumber = cursor.getString(
                                cursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER
                                )
                            )
                        }
                    }
                    // The cursor is closed whether or not a contact was built from it.
                    cursor.close()
                }
                contactVO
            } else { null }
        }

        @JvmStatic
        fun requestIgnoreBatteryOptimization(context: Context) {
            // The exemption request exists only from API 23, so on older versions this method does
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    val intent = Intent()
                    val packageName = context.packageName
                    val powerManager =
                        context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    // The system dialog opens only while the app is not yet exempt. Any exception,
                    // such as no activity handling the intent, is logged and swallowed.
                    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                        intent.data = Uri.parse("package:$packageName")
                        context.startActivity(intent)
                    }
                } catch (e: java.lang.Exception) {
                    Log.d(context.packageName, "Could not set ignoring battery optimization")
                }
            }
        }

        @JvmStatic
        fun displayNotification(
            activityClass: Class<*>?,
            context: Context,
            channelName: String,
            title: String,
            task: String
        ) {
            val mNotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel name also serves as the channel id, so callers that pass the same name
            // share one channel.
            val CHANNEL_ID = channelName

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name: CharSequence = channelName
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
                // Creating a channel whose id already exists does not reset importance settings
                // the user has changed.
                mNotificationManager.createNotificationChannel(mChannel)
            }

            // Tapping the notification opens activityClass through a PendingIntent with request
            // code 0. FLAG_UPDATE_CURRENT refreshes any matching existing PendingIntent, and
            // FLAG_IMMUTABLE is required from API 31.
            val mBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(/* Tytuł */ title)
                .setContentText(/* Treść powiadomienia */ task)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        Intent(context, activityClass),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                .setSmallIcon(R.mipmap.ic_launcher)

            // The fixed id 1 means each call replaces the notification this helper posted before,
            // instead of adding another.
            mNotificationManager.notify(1, mBuilder.build())
        }

        @JvmStatic
        fun displayToast(context: Context, value: String) {
            val duration = Toast.LENGTH_SHORT
            val toast = Toast.makeText(context, value, duration)
            toast.show()
        }

        @JvmStatic
        fun displayToast(context: Context, value: Int) {
            // Resolves the string resource and then delegates to the String overload.
            displayToast(context, getString(context, value))
        }

        @JvmStatic
        fun getString(context: Context, value: Int): String {
            return context.resources.getString(value)
        }

        @JvmStatic
        fun displaySnackbar(view: View, value: String) {
            // Shows a long-duration snackbar on the given view. Passing a null listener to
            // setAction leaves the action button hidden.
            Snackbar.make(view, value, Snackbar.LENGTH_LONG)
                .setAction("Action", null)
                .show()
        }

        @JvmStatic
        fun displaySnackbar(view: View, value: Int) {
            // Same as the String overload, except that the text comes from a string resource id.
            Snackbar.make(view, value, Snackbar.LENGTH_LONG)
                .setAction("Action", null)
                .show()
        }

        @JvmStatic
        fun messageBox(context: Context, message: String, fnc: DialogInterface.OnClickListener): Int {
            AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(getString(context, R.string.ok), fnc)
                .setNegativeButton(getString(context, R.string.cancel), fnc)
                .show()

            return 1
        }
    }
}
