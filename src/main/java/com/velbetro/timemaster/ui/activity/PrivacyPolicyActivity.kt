/*
 * Shows the privacy policy in a WebView under a toolbar with up navigation. initViews builds the
 * WebView at runtime inside the container view and hands it to loadPolicyPage. That method hides
 * the progress spinner when the page finishes loading. A banner ad is requested on each onStart.
 */
package com.velbetro.timemaster.ui.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.velbetro.timemaster.common.BannerAds
import com.velbetro.timemaster.common.CrashReporter
import com.xfanteam.timemaster.R

class PrivacyPolicyActivity : BaseActivity() {

    private lateinit var progressBar: ProgressBar
    private lateinit var adContainerView: ViewGroup

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.item_title_privacy_policy)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun initViews() {
        this.setupToolbar()
        this.adContainerView = this.findViewById(R.id.ad_view_container)
        this.progressBar = this.findViewById(R.id.progress_circular)
        val containerView = this.findViewById<ViewGroup>(R.id.container_view)
        // If creating or adding the WebView throws, the exception is reported as the cause of a
        // new IllegalStateException, a toast is shown and the spinner is hidden, so it does not
        // spin with nothing to load.
        try {
            val webView = WebView(this)
            containerView.addView(webView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            loadPolicyPage(webView)
        } catch (exception: Exception) {
            CrashReporter.recordException(IllegalStateException("Reported manually", exception))
            Toast.makeText(this, "load failed", Toast.LENGTH_LONG).show()
            progressBar.visibility = View.GONE
        }

    }

    private fun loadPolicyPage(webView: WebView) {
        // The spinner is hidden from onPageFinished, and that is the only callback this client
        // overrides.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
            }
        }
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.loadUrl("https://docs.example/privacypolicy.html")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_privacy_policy)
        this.initViews()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so returning to this screen requests another banner.
        BannerAds.loadBanner(getString(R.string.banner_privacy_policy), adContainerView)
    }
}
