// Stand-in for the Google Mobile Ads SDK's native ad (see ../MobileAds.kt): a blank ad.
package com.google.android.gms.ads.formats

class UnifiedNativeAd {
    fun destroy() {}
}
