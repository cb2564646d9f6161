/*
 * Shows the donate screen and wires its one button to open an external payment app through an
 * intent URI. onCreateView inflates the layout and calls setupDonateButton before returning the
 * view, so the listener is attached to the same view hierarchy the fragment displays.
 */
package com.velbetro.timemaster.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velbetro.timemaster.common.AnalyticsHolder
import com.velbetro.timemaster.common.CrashReporter
import com.xfanteam.timemaster.R

class DonateFragment : Fragment() {

    private fun setupDonateButton(view: View) {
        val tvDonateAlipay = view.findViewById<TextView>(R.id.bt_donate)

        tvDonateAlipay.setOnClickListener {
            // The {urlCode} token in the template is replaced before parsing. The part after
            // #Intent names the scheme and the target package, so parseUri builds an intent aimed
            // at that one app.
            val intentUri = ("intent://platformapi/startapp" +
                    "?saId=10000007&" +
                    "clientVersion=3.7.0.0718&" +
                    "qrcode=https%3A%2F%2Fqr.alipay.com%2F{urlCode}%3F_s%3Dweb-other&" +
                    "_t=1472443966571#Intent;" +
                    "scheme=alipayqr;" +
                    "package=com.eg.android.AlipayGphone;end")
                .replace("{urlCode}", "YOUR_ALIPAY_QR_CODE")
            val intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME)
            try {
                startActivity(intent)
                // The donate event is logged only after startActivity returns. When no app handles
                // the intent, ActivityNotFoundException skips the logging and is reported instead.
                AnalyticsHolder.getAnalytics()?.logEvent("c_donate", null)
            } catch (e: ActivityNotFoundException) {
                CrashReporter.recordException(e)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_donate, container, false)

        setupDonateButton(view)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
