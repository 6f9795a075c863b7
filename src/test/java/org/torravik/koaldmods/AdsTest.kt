/*
 * Checks ad behaviour under Robolectric: the npa extra follows the stored consent status and the
 * personalized-ad preference, a no-internet dialog follows the network callback, and the app's
 * AppOpenManager loads, shows, expires and skips ads. Tests drive the manager through onStart,
 * backdate its loadTime by reflection, and let settle run the queued callbacks before reading the
 * AppOpenAd counters.
 */
package org.torravik.koaldmods

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.torravik.koaldmods.billing.BillRepository
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reflection reads the instance the application holds, so the tests act on the same manager
     * the app uses.
     */
    private val manager: AppOpenManager = ReflectionHelpers.getField(app, "appOpenManager")

    /**
     * Stores both inputs, builds a request through Ad.createRequest and returns its AdMob npa
     * extra, or null when the bundle or the key is missing.
     */
    private fun npa(consent: ConsentStatus, setting: Boolean): String? {
        ConsentInformation.getInstance(app).consentStatus = consent
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Consent to get personalized ad", setting).apply()
        return Ad.createRequest(app).getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa")
    }

    @Test
    fun adsArePersonalizedOnlyWithConsentAndTheSetting() {
        // Of these three cases, only PERSONALIZED with the setting on leaves npa out.
        assertEquals("1", npa(ConsentStatus.UNKNOWN, false))
        assertEquals("1", npa(ConsentStatus.NON_PERSONALIZED, true))
        assertNull(npa(ConsentStatus.PERSONALIZED, true))
        // Non-personalized inputs stay stored, so the interstitial request PageActivity makes on
        // setup must carry npa "1" too.
        npa(ConsentStatus.UNKNOWN, false)
        Robolectric.buildActivity(PageActivity::class.java).setup()
        assertEquals("1", InterstitialAd.lastRequest?.getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa"))
    }

    @Test
    fun theNoInternetDialogShowsWhenTheNetworkIsLostAndHidesWhenOneIsAvailable() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // single() fails unless exactly one callback is registered; the test then invokes it by
        // hand instead of changing the network.
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onLost(cm.activeNetwork!!)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        callback.onAvailable(cm.activeNetwork!!)
        assertFalse(dialog.isShowing)
        main.pause().stop().destroy()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun aWaitingAppOpenAdShowsUntilItIsThreeHoursOld() {
        // firstLaunch is shared companion state, so it is set first; this onStart and settle leave
        // a loaded ad waiting.
        AppOpenManager.firstLaunch = false
        Robolectric.buildActivity(MainActivity::class.java).setup()
        manager.onStart()
        settle()
        val (loads, shows) = AppOpenAd.loads to AppOpenAd.shows
        // 3 * 3_600_000 ms is three hours; adding 60_000 backdates the load to 2 h 59 min, which
        // is still young enough to show.
        ReflectionHelpers.setField(manager, "loadTime", Date().time - 3 * 3_600_000 + 60_000)
        manager.onStart()
        settle()
        assertEquals(shows + 1, AppOpenAd.shows)

        // At exactly three hours nothing shows, and the last two onStart calls add two loads in
        // all.
        ReflectionHelpers.setField(manager, "loadTime", Date().time - 3 * 3_600_000)
        manager.onStart()
        settle()
        assertEquals(shows + 1, AppOpenAd.shows)
        assertEquals(loads + 2, AppOpenAd.loads)
    }

    @Test
    fun aFailedLoadOpensMainActivityFromTheCurrentOneOnlyAtTheFirstLaunch() {
        AppOpenManager.firstLaunch = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains the BillActivity start queued on setup, so the check below sees only the intent
        // from the failed load.
        shadowOf(main).nextStartedActivity
        AppOpenAd.failNextLoad = true
        manager.onStart()
        settle()
        assertTrue(main.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val page = Robolectric.buildActivity(PageActivity::class.java).setup().get()
        AppOpenAd.failNextLoad = true
        manager.onStart()
        settle()
        assertFalse(page.isFinishing)
    }

    @Test
    fun noAppOpenAdForASubscriberOrAfterTheCurrentActivityIsDestroyed() {
        // Idling first lets the start-up purchase check run. BillTest shows that check clearing
        // the flag, so it can no longer undo the flag set below.
        shadowOf(Looper.getMainLooper()).idle()
        val loads = AppOpenAd.loads
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        BillRepository.setSubscription(app, true)
        manager.onStart()
        BillRepository.setSubscription(app, false)
        main.pause().stop().destroy()
        manager.onStart()
        settle()
        assertEquals(loads, AppOpenAd.loads)
    }
}
