// Stand-in for Google Mobile Ads' banner view (com.google.android.gms:play-services-ads): no package
// registry here serves it and there is no ad server, so it is an empty slot of its AdSize and every
// load reports "no fill" (error code 3) to its listener on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import kotlin.math.roundToInt

class AdView(context: Context) : View(context) {

    var adUnitId: String? = null
    var adSize: AdSize? = null
    var adListener: AdListener? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val density = resources.displayMetrics.density
        setMeasuredDimension(resolveSize((size.width * density).roundToInt(), widthMeasureSpec),
            resolveSize((size.height * density).roundToInt(), heightMeasureSpec))
    }

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }
}
