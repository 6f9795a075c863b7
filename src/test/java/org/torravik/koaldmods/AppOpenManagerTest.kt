/*
 * Runs the real process lifecycle across two foregrounds. On the first launch one ad shows and two
 * loads are counted. Going to the background shows none. Coming back shows the waiting ad and
 * counts a third load.
 */
package org.torravik.koaldmods

import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.google.android.gms.ads.appopen.AppOpenAd
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Runs in a JVM of its own (surefire reuseForks=false), so no other test's App observes the process. */
@RunWith(RobolectricTestRunner::class)
class AppOpenManagerTest {
    @Test
    fun anAppOpenAdShowsOnTheFirstLaunchThenTheNextWaitsForTheNextForeground() {
        // Registers ProcessLifecycleOwner, so the activity's start and stop reach process-level
        // observers without the test calling onStart by hand.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        assertEquals(1, AppOpenAd.shows)
        assertEquals(2, AppOpenAd.loads)

        main.pause().stop()
        settle()
        assertEquals(1, AppOpenAd.shows)
        main.restart().start().resume()
        settle()
        assertEquals(2, AppOpenAd.shows)
        assertEquals(3, AppOpenAd.loads)
    }
}
