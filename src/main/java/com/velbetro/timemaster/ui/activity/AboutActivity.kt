/*
 * Shows the About screen. Its privacy policy row and its troubleshooting row each open their own
 * activity when tapped.
 */
package com.velbetro.timemaster.ui.activity

import android.content.Intent
import android.os.Bundle
import com.velbetro.timemaster.ui.view.TextValue
import com.xfanteam.timemaster.R

class AboutActivity : BaseActivity() {

    private fun initViews() {
        this.setupToolbar(R.string.item_title_about)

        val privacyPolicy = findViewById<TextValue>(R.id.tvt_privacy_policy)
        privacyPolicy.titleText = getString(R.string.item_title_privacy_policy)
        // Both rows use the same right-arrow icon, which marks them as links to another screen.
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
        // The layout must be inflated before initViews, because until then findViewById finds
        // nothing and the property writes on the rows would throw.
        this.setContentView(R.layout.activity_about)
        this.initViews()
    }
}
