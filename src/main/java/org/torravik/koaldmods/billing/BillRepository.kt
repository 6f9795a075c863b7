/*
 * Keeps the subscription state as a boolean under "subscription" in default shared preferences,
 * written asynchronously with apply.
 */
package org.torravik.koaldmods.billing

import android.content.Context
import androidx.preference.PreferenceManager

object BillRepository {
    fun setSubscription(ctx: Context, subscribe: Boolean = true) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("subscription", subscribe)
            .apply()
    }

    fun getSubscription(ctx: Context): Boolean {
        // Returns false until setSubscription has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext).getBoolean("subscription", false)
    }
}
