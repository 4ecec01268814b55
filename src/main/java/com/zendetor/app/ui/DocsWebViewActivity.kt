/*
 * Shows documentation pages in a WebView limited to one https host. The url extra is checked by
 * isTrustedDocsUrl before loading and again for every link the page navigates to, so navigation
 * off that host is blocked. Back steps through WebView history before closing, and onDestroy tears
 * the WebView down.
 */
package com.zendetor.app.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zendetor.app.R

class DocsWebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_docs_webview)

        val requestedUrl = intent.getStringExtra("url") ?: "https://docs.northwind.example"
        // A missing extra, or any url failing the host check, is replaced by the default
        // documentation address; for example, an http link on the same host is rejected because
        // the scheme must be exactly https.
        val normalizedUrl = requestedUrl.takeIf { isTrustedDocsUrl(it) } ?: "https://docs.northwind.example"

        val webView = findViewById<WebView>(R.id.docsWebView)
        val progressBar = findViewById<ProgressBar>(R.id.docsProgress)
        val tvTitle: TextView? = try { findViewById(R.id.tvDocsTitle) } catch (_: Exception) { null }
        // The on-screen back arrow and the system back key follow the same rule: go back in page
        // history if possible, otherwise finish.
        try { findViewById<ImageView>(R.id.btnBack).setOnClickListener { if (webView.canGoBack()) webView.goBack() else finish() } } catch (_: Exception) {}

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val nextUrl = request?.url?.toString().orEmpty()
                // Returning true cancels the navigation, so tapping a link outside the allowed
                // host does nothing; a null request fails the check.
                return !isTrustedDocsUrl(nextUrl)
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                // The header shows the page's own title and falls back to a fixed label when the
                // view or its title is null.
                tvTitle?.text = view?.title ?: "API Documentation"
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
            }
        }

        webView.loadUrl(normalizedUrl)
    }

    private fun isTrustedDocsUrl(url: String): Boolean {
        // Parsing is guarded so a malformed url counts as not allowed, and the host comparison is
        // exact, so subdomains do not match.
        val parsed = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        return parsed.scheme == "https" && parsed.host == "docs.northwind.example"
    }

    override fun onDestroy() {
        // The WebView is stopped, cleared and destroyed before super.onDestroy, and any failure
        // during this teardown is ignored.
        try {
            val wv = findViewById<WebView>(R.id.docsWebView)
            wv.stopLoading()
            wv.clearHistory()
            wv.removeAllViews()
            wv.destroy()
        } catch (_: Exception) {}
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val wv: WebView? = try { findViewById(R.id.docsWebView) } catch (_: Exception) { null }
        if (wv != null && wv.canGoBack()) wv.goBack() else super.onBackPressed()
    }
}
