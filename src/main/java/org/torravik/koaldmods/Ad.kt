/*
 * Loads AdMob interstitial ads unless the stored subscription flag is set, and builds the ad
 * request that AppOpenManager also uses. The loaded interstitial is kept in a shared field. It is
 * shown only when asked for and the activity is resumed. Requests are non-personalized unless
 * consent allows otherwise.
 */
package org.torravik.koaldmods

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import org.torravik.koaldmods.billing.BillRepository

object Ad {

  private var sInterstitialAd: InterstitialAd? = null

  private const val SETTINGS_CONSENT = "Consent to get personalized ad"

  fun loadAd(a: FragmentActivity, visible: Boolean = false) {
    if (BillRepository.getSubscription(a)) {
      return
    }
    InterstitialAd.load(
        a,
        a.getString(R.string.ad_mob_int),
        createRequest(a),
        object : InterstitialAdLoadCallback() {
          override fun onAdLoaded(interstitialAd: InterstitialAd) {
            sInterstitialAd = interstitialAd
            // If the activity is not resumed when loading finishes, the ad is stored in
            // sInterstitialAd but not shown here.
            if (visible && a.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
              sInterstitialAd?.show(a)
            }
          }

          override fun onAdFailedToLoad(adError: LoadAdError) {}
        },
    )
  }

  fun createRequest(c: Context): AdRequest {
    val b = Bundle()
    b.putString("npa", "1")
    val consentInformation = ConsentInformation.getInstance(c)
    // Either condition attaches the "npa"=1 extras bundle. A missing preference counts as false,
    // so requests default to non-personalized.
    if (consentInformation.consentStatus == ConsentStatus.NON_PERSONALIZED ||
        !PreferenceManager.getDefaultSharedPreferences(c)
            .getBoolean(SETTINGS_CONSENT, false)) {
      return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, b).build()
    }
    return AdRequest.Builder().build()
  }
}
