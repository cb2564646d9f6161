/*
 * Shows or hides a banner ad in a given container, depending on the license check. Licensed users
 * get an empty, hidden container. Everyone else gets a single AdView whose listener logs each load
 * result.
 */
package com.velbetro.timemaster.common

import android.view.View
import android.view.ViewGroup
import app.timer.PremiumHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

object BannerAds {
    fun loadBanner(adUnitId: String, adContainer: ViewGroup) {
        // Clearing and hiding on every call means a container that already holds a banner drops it
        // once the license check passes.
        if (PremiumHelper.isLicensed(adContainer.context)) {
            adContainer.removeAllViews()
            adContainer.visibility = View.GONE
        } else {
            adContainer.visibility = View.VISIBLE
            // Only an empty container gets a new AdView, so repeated calls on the same container
            // never stack banners.
            if (adContainer.childCount == 0) {
                val adView = AdView(adContainer.context)
                adView.adUnitId = adUnitId
                adView.adSize = AdSize.BANNER
                adView.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        // A no-fill result is logged apart from the other error codes.
                        if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                            Logger.logError("AdUtil", "onAdFailedToLoad ERROR_CODE_NO_FILL")
                        } else {
                            Logger.logError("AdUtil", "onAdFailedToLoad, errorCode: $errorCode")
                        }
                    }

                    override fun onAdLoaded() {
                        Logger.logDebug("AdUtil", "Succeed to load banner: $adUnitId")
                    }
                }

                val adRequest = AdRequest.Builder().build()
                adView.loadSafely(adRequest)

                // The view is added just after the request is issued; the load result arrives
                // later through the listener above.
                adContainer.addView(adView)
            }
        }
    }
}
