package com.velbetro.timemaster.ui.activity

import android.os.Bundle
import com.velbetro.timemaster.ui.fragment.DonateFragment
import com.velbetro.timemaster.ui.fragment.RedPacketFragment
import com.xfanteam.timemaster.R

/**
 * Hosts the red packet and donate fragments, one above the other.
 */
class CetRedPacketActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_red_packet)
        this.setupToolbar(R.string.red_packet)

        // After a recreation the fragment manager restores both fragments itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.red_packet_container, RedPacketFragment())
                .add(R.id.donate_container, DonateFragment())
                .commit()
        }
    }
}
