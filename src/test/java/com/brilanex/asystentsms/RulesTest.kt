package com.brilanex.asystentsms

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import com.brilanex.asystentsms.misc.Functions
import com.brilanex.asystentsms.model.SmsMessageInfo
import com.brilanex.asystentsms.receiver.ActionResultReceiver
import java.io.IOException
import java.time.Instant
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun md5KeepsLeadingZeros() {
        // The expected digest starts with eight zeros. A hex conversion that drops leading zeros
        // gives a shorter string and fails.
        assertEquals("0000000018e6137ac2caab16074784a6", Functions.md5("jk8ssl"))
    }

    @Test
    fun datesParseFormatAndCountDays() {
        val date = Functions.strToDate("2026-12-12 10:30:00", "yyyy-MM-dd HH:mm:ss")!!
        assertEquals("2026-12-12 10:30:00", Functions.dateToStr(date, "yyyy-MM-dd HH:mm:ss"))
        // An empty pattern falls back to date only, both for parsing and for formatting.
        assertEquals("2026-12-12", Functions.dateToStr(Functions.strToDate("2026-12-12", "")!!, ""))
        // Text that doesn't match the pattern gives null, not an exception.
        assertNull(Functions.strToDate("12.12.2026", "yyyy-MM-dd"))

        val evening = Date.from(Instant.parse("2026-12-11T23:00:00Z"))
        val night = Date.from(Instant.parse("2026-12-12T01:00:00Z"))
        // Two hours across midnight count as 1, reversed as -1, and 21 hours within one date as 0.
        // Days are counted by calendar date, not by 24-hour spans.
        assertEquals(listOf(1, -1, 0), listOf(Functions.daysBetween(evening, night), Functions.daysBetween(night, evening),
            Functions.daysBetween(night, Date.from(Instant.parse("2026-12-12T22:00:00Z")))))
    }

    @Test
    fun contactsAreFoundByThreeChunksOfTheNumber() {
        // The last chunk keeps the remainder: 7 digits in threes give 3, 3 and 1.
        assertArrayEquals(arrayOf("123", "456", "7"), Functions.splitByLength("1234567", 3))
        Robolectric.buildContentProvider(Contacts::class.java).create(ContactsContract.AUTHORITY)
        val context = RuntimeEnvironment.getApplication()
        val contact = Functions.getContact(context, "600100200")!!
        assertEquals("Jan Kowalski" to "600100200", contact.contactName to contact.contactNumber)
        assertNull(Functions.getContact(context, "500111222"))
        // With the country prefix the chunks are "486", "001", "002", "00", and "486" is not in
        // the stored number.
        assertNull(Functions.getContact(context, "48600100200"))
    }

    @Test
    fun resultReceiverHandsOnResultsAndErrors() {
        val got = ArrayList<Any>()
        val receiver = ActionResultReceiver<String>(Handler(Looper.getMainLooper()))
        receiver.setReceiver(object : ActionResultReceiver.ResultReceiverCallBack<String> {
            override fun onSuccess(data: String) { got.add(data) }
            override fun onError(exception: Exception) { got.add(exception.message!!) }
        })
        receiver.send(Consts.RESULT_CODE_OK, Bundle().apply { putSerializable(Consts.PARAM_RESULT, "gotowe") })
        // OK without a result reaches neither callback, so only two entries arrive.
        receiver.send(Consts.RESULT_CODE_OK, Bundle())
        receiver.send(Consts.RESULT_CODE_ERROR, Bundle().apply { putSerializable(Consts.PARAM_EXCEPTION, IOException("błąd")) })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("gotowe", "błąd"), got)
    }

    @Test
    fun smsIsSentWhenEveryPartIsAndFailedOnAnyError() {
        // With two parts the message counts as sent only after the second report. A failure clears
        // sent.
        val message = SmsMessageInfo().apply { parts = 2 }
        message.reportPartSent()
        assertFalse(message.isSent)
        message.reportPartSent()
        assertTrue(message.isSent)
        message.fail("Error - Radio off")
        assertTrue(message.isFailed && !message.isSent)
    }
}
