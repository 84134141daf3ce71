package com.brilanex.asystentsms

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.brilanex.asystentsms.databinding.ActivityLoginBinding
import com.brilanex.asystentsms.misc.Functions
import com.brilanex.asystentsms.receiver.ActionResultReceiver
import com.brilanex.asystentsms.task.LoginTask

import java.util.Calendar
import java.util.Date

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)

        binding.signIn.setOnClickListener { checkDataEntered() }

        // Check if we have the username and password saved in the settings
        val pu = this.getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE)
        // getString is nullable in Kotlin, so a missing key falls back to an empty string.
        val login = pu.getString(Consts.USERNAME, "") ?: ""
        val pass = pu.getString(Consts.PASSWORD, "") ?: ""
        if (login.isNotEmpty() && pass.isNotEmpty()) {
            binding.login.setText(login)
            binding.pass.setText(pass)

            // Both saved values must be non-empty; then the login is submitted automatically on
            // every start.
            checkDataEntered()
        }
    }

    private fun isEmpty(etText: EditText): Boolean {
        return TextUtils.isEmpty(etText.text.toString())
    }

    private fun isEmail(etText: EditText): Boolean {
        val value = etText.text.toString()
        return !TextUtils.isEmpty(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches()
    }

    /**
     * Both fields are always checked, so errors on login and password can show at the same time.
     */
    private fun checkDataEntered() {
        var result = true

        if (isEmpty(binding.login)) {
            binding.login.error = getString(R.string.loginCantBeEmpty)
            result = false
        } else {
            if (!isEmail(binding.login)) {
                binding.login.error = getString(R.string.invalidEmail)
                result = false
            }
        }
        if (isEmpty(binding.pass)) {
            binding.pass.error = getString(R.string.passCantBeEmpty)
            result = false
        } else {
            // Passwords shorter than 4 characters are rejected, e.g. "abc".
            if (binding.pass.text.toString().length < 4) {
                binding.pass.error = getString(R.string.passMustByAtleast4Chars)
                result = false
            }
        }

        if (result) {
            val login = binding.login.text.toString()
            val pass = binding.pass.text.toString()

            val progress = ProgressDialog(this)
            progress.setTitle(getString(R.string.authorization))
            progress.setMessage(getString(R.string.verifyInProgress))
            progress.setCanceledOnTouchOutside(false)
            progress.show()
            // Response rules: empty is an error, a leading "Unauthorized" means bad credentials,
            // and "false" is an error. Anything else is parsed as a yyyy-MM-dd expiry date.
            LoginTask(progress, object: ActionResultReceiver.ResultReceiverCallBack<String> {
                override fun onSuccess(data: String) {
                    if (data.isEmpty()) {
                        doLoginError(Exception(getString(R.string.loginError)))
                    } else if (data.startsWith("Unauthorized")) {
                        doLoginError(Exception(getString(R.string.wrongEmailOrPassword)))
                    } else {
                        if (data != "false") {
                            val errorMessageOrDate =  data
                            val date = Functions.strToDate(errorMessageOrDate, "yyyy-MM-dd")
                            // An unparseable reply is reported as an expired licence, and nothing
                            // is saved.
                            if (date == null) {
                                // Toasts go through runOnUiThread so they still show if the
                                // callback arrives off the main thread.
                                runOnUiThread { Functions.displayToast(this@LoginActivity, getString(R.string.licenceTimeout)) }
                            } else {
                                val today = Calendar.getInstance().time
                                val differenceDays = Functions.daysBetween(today, date)

                                // A difference of 0 or less counts as expired, so credentials are
                                // saved only with at least one day left.
                                if (differenceDays > 0) {
                                    doLoginSucceeded(date)

                                    // Warns when 1 to 13 days remain, e.g. 10 days left shows the
                                    // warning after login succeeds.
                                    if (differenceDays < 14) {
                                        runOnUiThread { Functions.displayToast(this@LoginActivity, getString(R.string.licenceWillTimeoutSoon, differenceDays)) }
                                    }
                                } else {
                                    runOnUiThread { Functions.displayToast(this@LoginActivity, getString(R.string.licenceTimeout)) }
                                }
                            }
                        } else {
                            doLoginError(Exception(getString(R.string.loginError)))
                        }
                    }

                }

                override fun onError(exception: Exception) {
                    doLoginError(exception)
                }
            }).execute(mapOf(Pair(Consts.USERNAME, login), Pair(Consts.PASSWORD, pass)))
        }
    }

    private fun doLoginSucceeded(validUntil: Date) {
        val login = binding.login.text.toString()
        val pass = binding.pass.text.toString()

        // save used login and password
        val pu = this.getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE)
        val edit = pu.edit()
        edit.putString(Consts.USERNAME, login)
        edit.putString(Consts.PASSWORD, pass)
        // Stored as epoch milliseconds because SharedPreferences cannot hold a Date.
        edit.putLong(Consts.VALID_UNTIL, validUntil.time)
        edit.apply()

        // we need to take it back to MainActivity
        val returnIntent = Intent(this, MainActivity::class.java)
        returnIntent.putExtra(Consts.LOGGED_IN, true)
        returnIntent.putExtra(Consts.USERNAME, login)
        returnIntent.putExtra(Consts.PASSWORD, pass)
        returnIntent.putExtra(Consts.VALID_UNTIL, validUntil)
        startActivity(returnIntent)
        // Removes the login screen from the back stack, so Back does not return to it.
        finish()
    }

    private fun doLoginError(ex: Exception) {
        var errorMessage = getString(R.string.loginFailed)
        // loginFailed is used as a format string, with the exception message as its only argument.
        errorMessage = String.format(errorMessage, ex.message)

        runOnUiThread { Functions.displayToast(this@LoginActivity, errorMessage) }
    }
}
