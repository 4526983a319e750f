/*
 * Wraps a WebView with JavaScript and DOM storage on, loading one URL taken from the intent. The
 * back key walks the page history before leaving the screen. The view is destroyed before
 * super.onDestroy. The companion start builds the intent for a goods detail page.
 */
package com.telmemex.mutual.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.telmemex.mutual.App
import com.telmemex.mutual.R
import com.telmemex.mutual.model.Goods
import com.telmemex.mutual.model.InitialInfo

/**
 * Shows the "title" extra and loads the "url" extra; a url ending in "token=" gets the stored
 * token appended.
 */
class WebViewActivity : AppCompatActivity() {
    private val webView get() = findViewById<WebView>(R.id.webView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        title = intent.getStringExtra("title") ?: ""
        // A missing url extra loads an empty string.
        var url = intent.getStringExtra("url") ?: ""
        // Only a url that ends exactly in token= is extended. With no stored token, the empty
        // default leaves it unchanged.
        if (url.endsWith("token=")) url += App.sf.getString("token", "")
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links open inside this view instead of the browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = if (item.itemId == android.R.id.home) {
        finish()
        true
    } else super.onOptionsItemSelected(item)

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Opens the goods item's page on the goods web site, titled with the goods title.
         */
        fun start(context: Context, goods: Goods) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("title", goods.title)
            // The id is appended as a query: a base ending in a slash and id 7 give a URL ending
            // in detail?id=7.
            intent.putExtra("url", "${InitialInfo.getSelf()?.htmlUrl?.goodAdvicePress}detail?id=${goods.goodAdvicePressId}")
            context.startActivity(intent)
        }
    }
}
