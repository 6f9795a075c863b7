/*
 * Hosts the billing screen in the activity_fragment layout with one BillFragment in
 * mainFragmentPlace; start opens it from any FragmentActivity.
 */
package org.torravik.koaldmods.billing

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import org.torravik.koaldmods.R

class BillActivity : AppCompatActivity(R.layout.activity_fragment) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the earlier fragment, so adding only into an
        // empty slot avoids a second copy.
        if (supportFragmentManager.findFragmentById(R.id.mainFragmentPlace) == null) {
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.mainFragmentPlace, BillFragment())
                    .commit()
        }
    }

    companion object {
        fun start(activity: FragmentActivity) {
            val intent = Intent(activity, BillActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
