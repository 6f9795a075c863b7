// Stand-in for the Google Mobile Ads SDK's app-open ads (see ../MobileAds.kt). show() reports the
// ad shown, then dismissed.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.onMain

class AppOpenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        shows++
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    abstract class AppOpenAdLoadCallback {
        open fun onAppOpenAdLoaded(ad: AppOpenAd) {}

        open fun onAppOpenAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1

        /** Requests and shows in this process, and a failure that a test may ask for. */
        var loads = 0
        var shows = 0
        var failNextLoad = false

        fun load(context: Context, adUnitId: String, request: AdRequest, orientation: Int, callback: AppOpenAdLoadCallback) {
            loads++
            val fail = failNextLoad
            failNextLoad = false
            onMain { if (fail) callback.onAppOpenAdFailedToLoad(LoadAdError()) else callback.onAppOpenAdLoaded(AppOpenAd()) }
        }
    }
}
