package com.brilanex.asystentsms

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun fieldChecksPutErrorsOnTheFieldsAndSendNothing() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val login = activity.findViewById<android.widget.EditText>(R.id.login)
        val pass = activity.findViewById<android.widget.EditText>(R.id.pass)
        activity.findViewById<android.view.View>(R.id.sign_in).performClick()
        assertEquals(activity.getString(R.string.loginCantBeEmpty), login.error)
        assertEquals(activity.getString(R.string.passCantBeEmpty), pass.error)
    }
}
