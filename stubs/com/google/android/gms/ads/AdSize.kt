// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms:play-services-ads): no package
// registry here serves it. Only the banner size the app uses, in dp.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}
