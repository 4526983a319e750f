/*
 * Runs a registration screen with two steps: request a verification code for a mobile number, then
 * submit the mobile, password and code. A successful code request starts a countdown on the code
 * button. The returned timer is kept so onDestroy can cancel it. A successful registration
 * refreshes the user's own info and then opens MainActivity as a fresh task. A loading indicator
 * is shown before each request and hidden on both the success and failure paths.
 */
package com.telmemex.mutual.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText

import com.telmemex.mutual.R
import com.telmemex.mutual.extention.startValidCodeCountdown
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.User
import com.telmemex.mutual.rest.CommonApi
import com.telmemex.mutual.view.hideIndicator
import com.telmemex.mutual.view.showIndicator

class RegistrationActivity : AppCompatActivity() {

    private var countDownTimer: CountDownTimer? = null

    /**
     * These getters call findViewById on every access rather than caching, so they work only after
     * setContentView in onCreate.
     */
    private val toolbar: Toolbar
        get() = findViewById<Toolbar>(R.id.toolbar)

    private val mobileField: EditText
        get() = findViewById<EditText>(R.id.mobileField)

    private val validCodeField: EditText
        get() = findViewById<EditText>(R.id.validCodeField)

    private val validCodeButton: Button
        get() = findViewById<Button>(R.id.validCodeButton)

    private val passwordField: TextInputEditText
        get() = findViewById<TextInputEditText>(R.id.passwordField)

    private val regisButton: Button
        get() = findViewById<Button>(R.id.regisButton)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        validCodeButton.setOnClickListener {
            // Trimming means a number made only of spaces counts as blank and is rejected with the
            // hint toast.
            val mobile = mobileField.text.toString().trim()
            if (mobile.isNullOrBlank()) {
                Toast.makeText(this, R.string.mobileFieldHint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showIndicator()
            CommonApi.requestValidateCode(mobile) { success, _, message ->
                hideIndicator()
                if (success) {
                    startCountdown()
                    validCodeField.requestFocus()
                }
                // The server message is shown whether or not the request succeeded; a null message
                // becomes an empty toast.
                toast(message ?: "")
            }
        }

        regisButton.setOnClickListener {
            // Fields are checked in order (mobile, code, password), and the first empty one stops
            // the click with its own hint.
            if (mobileField.text.isEmpty()) {
                Toast.makeText(this, R.string.mobileFieldHint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (validCodeField.text.isEmpty()) {
                Toast.makeText(this, R.string.validCodeFieldHint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The text of this field type is nullable, so it is compared with true to get a
            // Boolean.
            if (passwordField.text?.isEmpty() == true) {
                Toast.makeText(this, R.string.passwordFieldHint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showIndicator()
            // All three values are trimmed before sending; String.format with "%s" turns the
            // Editable into a String.
            User.registration(mobileField.text.toString().trim(),
                String.format("%s", passwordField.text).trim(),
                validCodeField.text.toString().trim()){ isSuccess, _, message ->
                toast(message)
                if (isSuccess){
                    // The indicator stays up until the refresh finishes, so the user cannot act
                    // while MainActivity is being prepared.
                    User.refreshSelfInfo(true) {
                        hideIndicator()
                        startActivity(Intent(this, MainActivity::class.java).apply{
                            // Clearing the task means Back from MainActivity does not return to
                            // this screen or to the screens before it.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        })
                        finish()
                    }
                } else hideIndicator()
            }
        }
    }

    fun startCountdown() {
        // The timer is kept so onDestroy can cancel it.
        countDownTimer = validCodeButton.startValidCodeCountdown()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when(item.itemId) {
        // The home button is the up arrow set up in onCreate; it simply closes this screen.
        android.R.id.home -> {
            finish()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This stops the countdown so it no longer runs after the screen is gone.
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
