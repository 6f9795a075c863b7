// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here
// serves with the API that the app calls. Ads are a service: this only lets the app's code run.
// Initialization reports itself complete and each load answers on the main looper with a blank ad.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

internal fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

object MobileAds {
    fun initialize(context: Context, onComplete: () -> Unit) = onMain(onComplete)
}

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>) {
    fun getNetworkExtrasBundle(adapter: Class<*>): Bundle? = extras[adapter]

    class Builder {
        private val extras = mutableMapOf<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapter: Class<*>, extras: Bundle) = apply { this.extras[adapter] = extras }

        fun build() = AdRequest(extras)
    }
}

open class AdError

class LoadAdError : AdError()

abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

/** Loads native ads; each load delivers one blank UnifiedNativeAd. */
class AdLoader private constructor(private val onAd: (UnifiedNativeAd) -> Unit) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) = loadAds(request, 1)

    fun loadAds(request: AdRequest, maxNumberOfAds: Int) {
        isLoading = true
        onMain {
            isLoading = false
            onAd(UnifiedNativeAd())
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var onAd: (UnifiedNativeAd) -> Unit = {}

        fun forUnifiedNativeAd(onAd: (UnifiedNativeAd) -> Unit) = apply { this.onAd = onAd }

        fun withAdListener(listener: AdListener) = this

        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun build() = AdLoader(onAd)
    }
}
