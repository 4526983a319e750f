package com.telmemex.mutual.activity

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.telmemex.mutual.model.Goods

// PLACEHOLDER: replaced by the real screen.
class WebViewActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context, goods: Goods) {
            TODO()
        }
    }
}
