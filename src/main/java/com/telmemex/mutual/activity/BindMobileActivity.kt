/*
 * Handles the bind-mobile form. The code button checks the trimmed number, asks CommonApi for a
 * validate code and, on success, starts a countdown on itself. The bind button sends the number
 * and code through the signed-in User, then refreshes that user before leaving. The countdown
 * timer is the only state held, and it is cancelled in onDestroy.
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
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.startValidCodeCountdown
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.User
import com.telmemex.mutual.rest.CommonApi
import com.telmemex.mutual.view.hideIndicator
import com.telmemex.mutual.view.showIndicator

/**
 * Reached after a WeChat or Alipay sign-in whose account has no mobile number: binds one with a
 * validate code, then opens the main screen as the only task.
 */
class BindMobileActivity : AppCompatActivity() {

    /**
     * Set only when a code request succeeds, and kept so onDestroy can stop it.
     */
    private var countDownTimer: CountDownTimer? = null

    private val toolbar: Toolbar
        get() = findViewById<Toolbar>(R.id.toolbar)

    private val mobileField: EditText
        get() = findViewById<EditText>(R.id.mobileField)

    private val validCodeField: EditText
        get() = findViewById<EditText>(R.id.validCodeField)

    private val validCodeButton: Button
        get() = findViewById<Button>(R.id.validCodeButton)

    private val bindButton: Button
        get() = findViewById<Button>(R.id.bindButton)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_mobile)

        setSupportActionBar(toolbar)
        setTitle(R.string.title_bind_mobile)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        validCodeButton.setOnClickListener {
            val mobile = mobileField.text.toString().trim()
            // A blank number is refused before any request, with the field's hint as the message.
            if (mobile.isBlank()) {
                Toast.makeText(this, R.string.mobileFieldHint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showIndicator()
            CommonApi.requestValidateCode(mobile) { success, _, message ->
                hideIndicator()
                if (success) {
                    countDownTimer = validCodeButton.startValidCodeCountdown()
                    validCodeField.requestFocus()
                }
                // The server message is shown on success and on failure; a null message gives an
                // empty toast.
                toast(message ?: "")
            }
        }

        bindButton.setOnClickListener {
            // Emptiness is checked on the raw text, and both values are trimmed only when sent.
            if (mobileField.text.isEmpty()) {
                Toast.makeText(this, R.string.mobileFieldHint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (validCodeField.text.isEmpty()) {
                Toast.makeText(this, R.string.validCodeFieldHint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showIndicator()
            // This needs User.self to be set. The indicator stays up until the refresh ends, or is
            // hidden at once on failure.
            User.self!!.bindMobile(mobileField.text.toString().trim(), validCodeField.text.toString().trim()) { success, _, msg ->
                toast(msg)
                if (success) {
                    // The stored user gets the new mobile before the main screen opens.
                    User.refreshSelfInfo {
                        hideIndicator()
                        startActivity(Intent(this, MainActivity::class.java).apply {
                            // Clearing the task means back leaves the app instead of returning to
                            // earlier screens.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        })
                        finish()
                    }
                } else hideIndicator()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = if (item.itemId == android.R.id.home) {
        finish()
        true
    } else super.onOptionsItemSelected(item)

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so it no longer ticks on the button of this destroyed screen.
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
