// Stand-in for the Google consent library (com.google.ads.consent), which no registry here serves:
// it gives the stored consent status, UNKNOWN until one is set.
package com.google.ads.consent

import android.content.Context
import android.content.SharedPreferences

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

class ConsentInformation private constructor(private val prefs: SharedPreferences) {
    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString(KEY, null) ?: ConsentStatus.UNKNOWN.name)
        set(value) = prefs.edit().putString(KEY, value.name).apply()

    companion object {
        private const val KEY = "consent_status"

        fun getInstance(context: Context) =
            ConsentInformation(context.getSharedPreferences("consent", Context.MODE_PRIVATE))
    }
}
