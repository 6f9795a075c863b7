/*
 * Launches MainActivity once and checks that the application is App, that MainFragment fills
 * mainFragmentPlace and that, with no subscription stored, the first intent MainActivity starts
 * targets BillActivity.
 */
package org.torravik.koaldmods

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.torravik.koaldmods.billing.BillActivity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsTheListAndOpensTheSubscriptionScreenForNonSubscribers() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.application is App)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.mainFragmentPlace) is MainFragment)
        // A null next intent throws here rather than failing the assertion, since only component
        // is null-safe.
        assertEquals(BillActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
