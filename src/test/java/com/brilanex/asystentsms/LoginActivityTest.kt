package com.brilanex.asystentsms

import android.widget.EditText
import com.brilanex.asystentsms.misc.Functions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class LoginActivityTest : AppTest() {
    /**
     * Clicks without waiting; callers wait for any result themselves.
     */
    private fun signInWith(login: String, pass: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.login).setText(login)
        activity.findViewById<EditText>(R.id.pass).setText(pass)
        activity.findViewById<android.view.View>(R.id.sign_in).performClick()
        return activity
    }

    @Test
    fun fieldChecksPutErrorsOnTheFieldsAndSendNothing() {
        // Empty fields, then an address without '@' and a 3-character password, one short of 4.
        for ((input, errors) in listOf(
            ("" to "") to (R.string.loginCantBeEmpty to R.string.passCantBeEmpty),
            ("jan" to "abc") to (R.string.invalidEmail to R.string.passMustByAtleast4Chars),
        )) {
            val activity = signInWith(input.first, input.second)
            assertEquals(app.getString(errors.first), activity.findViewById<EditText>(R.id.login).error)
            assertEquals(app.getString(errors.second), activity.findViewById<EditText>(R.id.pass).error)
        }
        // One looper pass lets any request the click queued go out before the count is checked.
        waitFor { true }
        assertEquals(0, server.requestCount)
    }

    @Test
    fun refusalsAndAnExpiredLicenceShowTheirMessages() {
        // A refusal text, "false" and a past date each give their own toast, and the activity
        // stays open.
        for ((answer, message) in listOf(
            "Unauthorized access" to app.getString(R.string.loginFailed, app.getString(R.string.wrongEmailOrPassword)),
            "false" to app.getString(R.string.loginFailed, app.getString(R.string.loginError)),
            "2020-01-01" to app.getString(R.string.licenceTimeout),
        )) {
            answers["validate"] = answer
            val activity = signInWith("jan@example.com", "tajne1")
            waitFor { ShadowToast.showedToast(message) }
            assertTrue(!activity.isFinishing)
        }
        // The password travels as its MD5 hex, never as typed.
        assertEquals(mapOf("method" to "validate", "username" to "jan@example.com", "password" to Functions.md5("tajne1")),
            posted("validate").last())
    }

    @Test
    fun storedCredentialsAreSubmittedOnOpen() {
        signIn()
        answers["validate"] = "false"
        // With credentials stored, opening the screen validates with no click.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        waitFor { posted("validate").isNotEmpty() }
        assertEquals(Functions.md5("tajne1"), posted("validate")[0]["password"])
    }
}
