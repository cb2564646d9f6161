/*
 * Shows a troubleshooting page under a toolbar with up navigation. initViews fills a title and a
 * body from format strings that take the app name, and the body takes it twice. A banner ad is
 * requested on each onStart, using the container found in initViews.
 */
package com.velbetro.timemaster.ui.activity

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.velbetro.timemaster.common.BannerAds
import com.xfanteam.timemaster.R

class TroubleshootingActivity: BaseActivity() {

    private lateinit var adContainerView: ViewGroup

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.item_title_troubleshooting)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun initViews() {
        this.setupToolbar()
        this.adContainerView = this.findViewById(R.id.ad_view_container)
        val titleTextView = this.findViewById<TextView>(R.id.tv_description_title)
        val detailTextView = this.findViewById<TextView>(R.id.tv_description_content)
        val appName = this.getString(R.string.app_name)

        // The title string takes one app-name argument; the detail string below takes two, and
        // both are filled with the same name.
        titleTextView.setText(this.getString(R.string.time_master_not_working, appName))
        detailTextView.setText(this.getString(R.string.troubleshooting_detail, appName, appName))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_troubleshooting)
        this.initViews()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart and relies on initViews having set adContainerView in onCreate.
        BannerAds.loadBanner(getString(R.string.banner_troubleshooting), adContainerView)
    }

}
