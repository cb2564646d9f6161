package com.velbetro.timemaster.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.velbetro.timemaster.ui.view.TextValue
import com.xfanteam.timemaster.R

class AboutActivity : BaseActivity() {

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.item_title_about)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun initViews() {
        this.setupToolbar()

        val privacyPolicy = findViewById<TextValue>(R.id.tvt_privacy_policy)
        privacyPolicy.titleText = getString(R.string.item_title_privacy_policy)
        privacyPolicy.rightImage = R.drawable.ic_vector_right_arrow_indicator
        privacyPolicy.setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }

        val troubleshooting = findViewById<TextValue>(R.id.tvt_troubleshooting)
        troubleshooting.titleText = getString(R.string.item_title_troubleshooting)
        troubleshooting.rightImage = R.drawable.ic_vector_right_arrow_indicator
        troubleshooting.setOnClickListener {
            startActivity(Intent(this, TroubleshootingActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_about)
        this.initViews()
    }
}
