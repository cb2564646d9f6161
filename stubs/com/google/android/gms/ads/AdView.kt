// Stand-in for Google Mobile Ads' banner view (com.google.android.gms:play-services-ads): no package
// registry here serves it and there is no ad server, so it shows nothing and every load reports
// "no fill" (error code 3) to its listener on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

class AdView(context: Context) : View(context) {

    var adUnitId: String? = null
    var adSize: AdSize? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            adListener?.onAdFailedToLoad(ERROR_CODE_NO_FILL)
        }
    }

    private companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}
