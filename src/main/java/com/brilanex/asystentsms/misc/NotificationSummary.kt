/*
 * Tallies the outcomes of a known number of sends and, when the last outcome is reported, posts
 * one notification giving the successes out of the total. Callers report each send through sent()
 * or failed(). Both are synchronized, so concurrent callbacks update the two counters
 * consistently.
 */
package com.brilanex.asystentsms.misc

import com.brilanex.asystentsms.AsystentSMS
import com.brilanex.asystentsms.Consts
import com.brilanex.asystentsms.MainActivity
import com.brilanex.asystentsms.R

class NotificationSummary(private val notificationCount: Int) {
    private var notificationDone = 0
    private var notificationSuccess = 0

    private val done: Boolean
        get() = notificationCount == notificationDone

    /**
     * The notification fires only on the report that brings notificationDone up to
     * notificationCount. Reports after that point post nothing, and a count of 0 never fires.
     */
    private fun doNotify() {
        notificationDone++
        if (done) {
            Functions.displayNotification(
                MainActivity::class.java,
                AsystentSMS.appContext,
                Consts.CHANNEL_NAME,
                java.lang.String.format(
                    Functions.getString(AsystentSMS.appContext, R.string.sent_count),
                    notificationSuccess,
                    notificationCount
                ),
                ""
            )
        }
    }

    @Synchronized
    fun sent() {
        notificationSuccess++
        doNotify()
    }

    @Synchronized
    fun failed() {
        doNotify()
    }
}
