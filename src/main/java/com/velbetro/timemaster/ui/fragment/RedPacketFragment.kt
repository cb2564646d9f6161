/*
 * Shows the red packet screen, whose button copies a fixed code to the clipboard and then tries to
 * launch another installed app by its package name. onCreateView inflates the layout and attaches
 * the click handler through setupRedPacketButton.
 */
package com.velbetro.timemaster.ui.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velbetro.timemaster.common.AnalyticsHolder
import com.velbetro.timemaster.common.CrashReporter
import com.xfanteam.timemaster.R

class RedPacketFragment : Fragment() {

    private fun setupRedPacketButton(view: View) {
        val btnCollarRedPacket = view.findViewById<TextView>(R.id.tv_collar_red_packet)
        btnCollarRedPacket.setOnClickListener {

            val clipboard = this.context
                ?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The code is copied before the launch attempt, so it stays on the clipboard even when
            // the app cannot be opened.
            val clip = ClipData.newPlainText("Label", "YOUR_RED_PACKET_CODE")
            clipboard.setPrimaryClip(clip)

            try {
                // getLaunchIntentForPackage yields null when the package is not installed or has
                // no launchable activity. Any exception raised while starting is reported, not
                // rethrown.
                val intent = this.context?.applicationContext
                    ?.packageManager?.getLaunchIntentForPackage("com.eg.android.AlipayGphone")
                startActivity(intent)
            } catch (e: Exception) {
                CrashReporter.recordException(e)
            }

            // Logged on every click, whether or not the launch succeeded.
            AnalyticsHolder.getAnalytics()?.logEvent("click_collar_red_packet", null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_red_packet, container, false)

        setupRedPacketButton(view)

        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
