/*
 * Shows an AdMob app-open ad each time the process returns to the foreground, unless the
 * subscription flag is set. Activity callbacks track the latest started or resumed activity, and a
 * process-lifecycle observer reacts to ON_START. A cached ad older than three hours counts as
 * missing and is reloaded. On first launch a freshly loaded ad is shown at once, and a failed load
 * opens MainActivity instead. After each dismissal the next ad is preloaded.
 */
package org.torravik.koaldmods

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import org.torravik.koaldmods.billing.BillRepository
import java.util.Date

class AppOpenManager(val app: Application) :
    LifecycleObserver, Application.ActivityLifecycleCallbacks {

  companion object {
    /**
     * These flags live in the companion, so they are shared across instances. isShowingAd blocks a
     * second show while an ad is on screen.
     */
    private var isShowingAd = false
    var firstLaunch = true
  }

  private var appOpenAd: AppOpenAd? = null
  /**
   * Epoch milliseconds of the last successful load; 0 until the first one.
   */
  private var loadTime: Long = 0

  private var currentActivity: Activity? = null

  init {
    this.app.registerActivityLifecycleCallbacks(this)
    ProcessLifecycleOwner.get().lifecycle.addObserver(this)
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  fun onStart() =
      currentActivity?.let {
        if (!BillRepository.getSubscription(it)) {
          showAdIfAvailable()
        }
      }

  fun loadAd() {
    // Returns early while a fresh ad is cached, so repeated calls do not replace it.
    if (isAdAvailable()) {
      return
    }

    val loadCallback =
        object : AppOpenAd.AppOpenAdLoadCallback() {
          override fun onAppOpenAdLoaded(ad: AppOpenAd) {
            appOpenAd = ad
            loadTime = Date().time

            if (firstLaunch) {
              showAdIfAvailable()
            }
          }

          override fun onAppOpenAdFailedToLoad(loadAdError: LoadAdError) {
            // On a failed first-launch load, MainActivity is opened directly, if an activity is
            // available. Later failures wait for the next foreground.
            if (firstLaunch) currentActivity?.let { MainActivity.start(it) }
            firstLaunch = false
          }
        }
    val request = Ad.createRequest(app)
    AppOpenAd.load(
        app,
        app.getString(R.string.ad_mob_app_open),
        request,
        AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
        loadCallback)
  }

  private fun showAdIfAvailable() {

    if (!isShowingAd && isAdAvailable()) {
      val fullScreenContentCallback =
          object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
              appOpenAd = null
              isShowingAd = false

              firstLaunch = false
              loadAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
              firstLaunch = false
            }

            override fun onAdShowedFullScreenContent() {
              isShowingAd = true
            }
          }
      appOpenAd?.fullScreenContentCallback = fullScreenContentCallback
      currentActivity?.let { appOpenAd?.show(it) }
    } else {
      // Reached when no fresh ad is cached or one is already on screen. An on-screen ad is still
      // cached, so loadAd normally returns at once.
      loadAd()
    }
  }

  private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
    val dateDifference: Long = Date().time - loadTime
    val numMilliSecondsPerHour: Long = 3_600_000
    // Example: an ad loaded 2 hours ago gives 7,200,000 < 10,800,000 for numHours 3, so it is
    // still available. At exactly 3 hours it is not.
    return dateDifference < numMilliSecondsPerHour * numHours
  }

  private fun isAdAvailable(): Boolean {
    return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(3)
  }

  override fun onActivityStarted(activity: Activity) {
    currentActivity = activity
  }

  override fun onActivityResumed(activity: Activity) {
    currentActivity = activity
  }

  override fun onActivityDestroyed(activity: Activity) {
    // Clears the reference when any activity is destroyed, even if a different activity is
    // current.
    currentActivity = null
  }

  override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

  override fun onActivityStopped(activity: Activity) {}
}
