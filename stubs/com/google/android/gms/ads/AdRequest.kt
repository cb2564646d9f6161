// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms:play-services-ads): no package
// registry here serves it; there is no ad server to send a request to.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}
