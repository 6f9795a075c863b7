/*
 * Hosts MainFragment and shows a non-dismissable no-internet dialog while connectivity callbacks
 * report a lost network. onCreate adds the fragment, separates WebView data per process, registers
 * the callback and sends non-subscribers to BillActivity. onDestroy unregisters the stored
 * callback, and App.reload runs on each resume and stop.
 */
package org.torravik.koaldmods

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import org.torravik.koaldmods.billing.BillActivity
import org.torravik.koaldmods.billing.BillRepository

import timber.log.Timber

class MainActivity : AppCompatActivity(R.layout.activity_fragment) {
    private lateinit var dialog: AlertDialog
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    companion object {
        /**
         * Finishes the calling activity before starting this one, so the caller is not left on the
         * back stack.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.finish()
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        // On recreation the fragment manager restores the existing MainFragment into the
        // container, so adding only when it is empty avoids a second copy.
        if (supportFragmentManager.findFragmentById(R.id.mainFragmentPlace) == null) {
            supportFragmentManager.beginTransaction().add(R.id.mainFragmentPlace, MainFragment()).commit()
        }
        try {
            // Since Android P a WebView data directory cannot be shared between processes, so any
            // process other than the main one (whose name equals the package name) gets its own
            // suffix. Errors are only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val processName: String = Application.getProcessName()
                if (packageName != processName) {
                    WebView.setDataDirectorySuffix(processName)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Cannot set webView to curr Process")
        }
        registerNetworkCallback()
        if (!BillRepository.getSubscription(this)) {
            BillActivity.start(this)
        }
    }

    override fun onResume() {
        super.onResume()
        App.reload(this)
    }

    override fun onStop() {
        super.onStop()
        App.reload(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the callback stored during registration; it is null if creating the dialog
        // failed before the callback was built.
        networkCallback?.let {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        }
    }

    private fun registerNetworkCallback() {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.no_internet_title))
            builder.setMessage(getString(R.string.no_internet_message))
            // Together with setCancelable(false), the user cannot dismiss the dialog; only
            // onAvailable hides it.
            builder.setCancelable(false)
            setFinishOnTouchOutside(false)
            // The network callbacks use dialog, so it must be assigned before the callback is
            // registered. The callback is kept so that onDestroy can unregister it.
            dialog = builder.create()
            val connectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager
                .registerNetworkCallback(
                    NetworkRequest.Builder().build(),
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            super.onAvailable(network)
                            // The dialog follows the latest event from any matching network:
                            // onAvailable hides it and onLost shows it.
                            dialog.hide()
                        }

                        override fun onLost(network: Network) {
                            super.onLost(network)
                            dialog.show()
                        }
                    }.also { networkCallback = it })
        } catch (e: Exception) {
            Timber.e(e, "Network lost, probably")
        }
    }
}
