/*
 * Starts ads, analytics and a billing check at process start, and holds the mod list shared across
 * the app. reload fetches the list over HTTP, replacing both the in-memory list and the cached
 * JSON in default shared preferences. With no network, or on an I/O failure, it falls back to the
 * cache, then to Test.MODS when the cache is empty. The billing client is only created after
 * MobileAds initialization completes.
 */
package org.torravik.koaldmods

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.google.android.gms.ads.MobileAds
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.torravik.koaldmods.billing.BillRepository
import timber.log.Timber
import java.io.IOException

class App : Application() {
  private var appOpenManager: AppOpenManager? = null

  companion object {
    /**
     * Assigned in checkBilling after MobileAds finishes initializing. As a lateinit, reading it
     * before then throws.
     */
    lateinit var billingClient: BillingClient

    fun writeCache(ctx: Context, mods: List<Mod>) {
      PreferenceManager.getDefaultSharedPreferences(ctx)
          .edit()
          .putString("cache", Mod.toJSONArray(mods))
          .apply()
    }

    fun readCache(ctx: Context): List<Mod> {
      return Mod.fromJSONArray(
          PreferenceManager.getDefaultSharedPreferences(ctx).getString("cache", "[]") ?: "[]")
    }

    /**
     * Written from OkHttp's callback thread on success, or synchronously in the fallback paths.
     */
    var mods = listOf<Mod>()

    fun reload(ctx: Context?, onSuccess: () -> Unit = {}) {
      if (ctx == null) return

      // Only the application context is captured by the async callback, not the caller's context.
      val uiContext = ctx.applicationContext

      // Offline, the cached or test list is loaded and onSuccess is not called. The onFailure path
      // below behaves the same way.
      if (!isNetwork(uiContext)) {
        readDefaultMods(uiContext)
        return
      }
      HttpClient.make().newCall(HttpRequest.request(uiContext.getString(R.string.mod_list_url)))
          .enqueue(
              object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                  readDefaultMods(uiContext)
                }

                override fun onResponse(call: Call, response: Response) {
                  // A non-2xx status leaves mods and the cache unchanged and skips onSuccess; its
                  // body is closed unread.
                  if (!response.isSuccessful) {
                    response.close()
                    return
                  }
                  val string = response.body?.string()
                  // A null or empty body is parsed as an empty array, and that empty result still
                  // overwrites the cache.
                  val array = if (string.isNullOrEmpty()) "[]" else string
                  val modsTmp = Mod.fromJSONArray(array)
                  writeCache(uiContext, modsTmp)
                  mods = modsTmp
                  // onSuccess runs on the main thread, one second after mods has been replaced.
                  Handler(Looper.getMainLooper()).postDelayed({ onSuccess() }, 1_000)
                }
              },
          )
    }

    private fun readDefaultMods(ctx: Context) {
      mods = readCache(ctx)
      if (mods.isEmpty()) {
        // for test of view
        mods = Test.MODS
      }
    }

    private fun isNetwork(ctx: Context): Boolean {
      val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val result =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up, a network counts only with cellular, Wi-Fi or Ethernet transport.
            // No active network returns false. Older APIs use the NetworkInfo connected flag.
            val nw = cm.activeNetwork ?: return false
            val networkCapabilities = cm.getNetworkCapabilities(nw)
            if (networkCapabilities != null) {
              when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
              }
            } else false
          } else {
            cm.activeNetworkInfo?.isConnected ?: false
          }
      return result
    }
  }

  override fun onCreate() {
    super.onCreate()
    Timber.plant(Timber.DebugTree())

    // Guarded so that only one AppOpenManager registers lifecycle callbacks per Application
    // instance.
    if (appOpenManager == null) {
      appOpenManager = AppOpenManager(this)
    }
    MobileAds.initialize(applicationContext) { checkBilling() }
    try {
      // Создание расширенной конфигурации.
      val config: YandexMetricaConfig =
          YandexMetricaConfig.newConfigBuilder(getString(R.string.yandex_key))
              .build() // Инициализация AppMetrica SDK.

      YandexMetrica.activate(applicationContext, config)
      YandexMetrica.enableActivityAutoTracking(this)
    } catch (e: Exception) {
      Timber.e(e, e.localizedMessage)
    }
  }

  /**
   * Returns null if applicationContext is null or an exception is caught, otherwise Unit.
   */
  private fun checkBilling(): Unit? {
    return try {
      this.applicationContext?.let { context ->
        billingClient =
            BillingClient.newBuilder(context)
                .setListener { _, _ -> }
                .enablePendingPurchases()
                .build()
        billingClient.startConnection(
            object : BillingClientStateListener {
              override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only an empty purchase list clears the flag. A non-empty list leaves the stored
                // value unchanged, and the billing result code is not checked.
                val list = billingClient.queryPurchases(getString(R.string.billing_id))
                if (list.purchasesList.isNullOrEmpty()) {
                  BillRepository.setSubscription(context, false)
                }
              }

              override fun onBillingServiceDisconnected() {}
            },
        )
      }
    } catch (e: java.lang.Exception) {
      Timber.e(e, "Error while checking status of sub: ${e.message}")
    }
  }
}
