// Stand-in for the Google Mobile Ads SDK's interstitial ads (see ../MobileAds.kt).
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.onMain

class InterstitialAd {
    fun show(activity: Activity) {
        shows++
    }

    companion object {
        /** Requests and shows in this process, and the last request, for tests. */
        var loads = 0
        var shows = 0
        var lastRequest: AdRequest? = null

        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            loads++
            lastRequest = request
            onMain { callback.onAdLoaded(InterstitialAd()) }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
