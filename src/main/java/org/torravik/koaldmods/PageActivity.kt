/*
 * Hosts PageFragment for one mod. The mod JSON arrives as an intent extra set by start, and the
 * first fragment is built with the flag false. toFinalAction then swaps in a fragment built from
 * the given JSON with the flag true.
 */
package org.torravik.koaldmods

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class PageActivity : AppCompatActivity(R.layout.activity_fragment), PageFragment.FinalAction {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val currentFragment = supportFragmentManager.findFragmentById(R.id.mainFragmentPlace)
        val modJson = intent?.getStringExtra(EXTRA_MOD) ?: "{}"
        // After recreation the fragment manager restores the earlier fragment itself, so adding
        // only when the container is empty keeps a second copy from stacking on top of it.
        if (currentFragment == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.mainFragmentPlace, PageFragment.create(modJson, false))
                .commit()
        }
        Ad.loadAd(this, true)
    }

    override fun toFinalAction(json: String) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.mainFragmentPlace, PageFragment.create(json, true))
            .commit()
        Ad.loadAd(this, true)
    }

    companion object {
        private const val EXTRA_MOD = "extra mod json"

        fun start(a: Activity, modJSON: String) {
            Intent(a, PageActivity::class.java).apply {
                putExtra(EXTRA_MOD, modJSON)
                a.startActivity(this)
            }
        }
    }
}
