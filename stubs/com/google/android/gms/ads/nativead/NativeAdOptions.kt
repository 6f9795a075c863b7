// Stand-in for the Google Mobile Ads SDK's native ad options (see ../MobileAds.kt).
package com.google.android.gms.ads.nativead

class NativeAdOptions {
    class Builder {
        fun build() = NativeAdOptions()
    }
}
