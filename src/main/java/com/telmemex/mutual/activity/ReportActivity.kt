/*
 * Sends a report as one JSON body with object_id, type and content through CommonApi.report, which
 * adds an empty image array when none is given. The request is kept in call so onDestroy can
 * cancel it. The screen closes only when the callback reports success.
 */
package com.telmemex.mutual.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.rest.CommonApi
import com.telmemex.mutual.view.hideIndicator
import com.telmemex.mutual.view.showIndicator
import retrofit2.Call

/**
 * Reports the object named by the "objectId" and "type" extras with a written reason.
 */
class ReportActivity : AppCompatActivity() {
    private val reasonField get() = findViewById<EditText>(R.id.reasonField)

    private var call: Call<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        title = getString(R.string.title_activity_report)
        findViewById<View>(R.id.submitButton).setOnClickListener { submit() }
    }

    private fun submit() {
        // The reason is trimmed, so a reason of only blanks is refused before any request is made.
        val content = reasonField.text.toString().trim()
        if (content.isEmpty()) {
            toast(getString(R.string.report_empty_reason))
            return
        }
        val body = JsonObject()
        // A missing extra comes back as null, and addProperty then writes a JSON null. Nothing
        // here checks for that.
        body.addProperty("object_id", intent.getStringExtra("objectId"))
        body.addProperty("type", intent.getStringExtra("type"))
        body.addProperty("content", content)
        showIndicator()
        call = CommonApi.report(body) { success, _, msg ->
            hideIndicator()
            // The message is shown for both outcomes; a null message becomes an empty toast text.
            toast(msg ?: "")
            if (success) finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = if (item.itemId == android.R.id.home) {
        finish()
        true
    } else super.onOptionsItemSelected(item)

    override fun onDestroy() {
        super.onDestroy()
        call?.cancel()
    }
}
