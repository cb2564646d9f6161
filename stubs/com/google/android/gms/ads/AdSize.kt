// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms:play-services-ads): no package
// registry here serves it. Only the banner size the app uses.
package com.google.android.gms.ads

class AdSize private constructor() {

    companion object {
        @JvmField
        val BANNER = AdSize()
    }
}
