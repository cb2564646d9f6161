// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms:play-services-ads): no package
// registry here serves it.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}
}
