/*
 * Checks the mod list: cached rows with ad rows mixed in, the spinner during a first download,
 * what App.reload keeps for each server answer, the offline fallback and Mod's JSON. serveModList
 * points the list URL at a MockWebServer, and settle lets network and main-looper work finish
 * before rows are read.
 */
package org.torravik.koaldmods

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.ads.nativetemplates.TemplateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.torravik.koaldmods.billing.BillRepository

@RunWith(RobolectricTestRunner::class)
class ModListTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun mods(n: Int) = (1..n).map { Mod("Mod $it", "text $it", "", "") }

    private fun launch(): View {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return activity.findViewById(R.id.mainFragmentPlace)
    }

    private fun rows(view: View) = view.findViewById<RecyclerView>(R.id.recyclerView).adapter!!

    @Test
    fun cachedModsShowAtOnceWithAnAdRowAtPosition1() {
        App.writeCache(app, mods(3))
        val view = launch()
        // Three cached mods plus one ad row make four rows, and view type 1 at position 1 is the
        // ad.
        assertEquals(View.GONE, view.findViewById<View>(R.id.progress).visibility)
        val rows = rows(view)
        assertEquals(4, rows.itemCount)
        assertEquals(1, rows.getItemViewType(1))
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun adRowsFollowTheListSizeAndTheSubscriptionAndEachHoldsItsAd() {
        App.writeCache(app, mods(5))
        val list = launch().findViewById<RecyclerView>(R.id.recyclerView)
        val rows = rows(list)
        // Five mods give seven rows, two of them ads; once the flag is set, a new launch shows
        // just the five mods.
        assertEquals(7, rows.itemCount)
        val ads = (0 until 7).filter { rows.getItemViewType(it) == 1 }
        assertEquals(2, ads.size)
        ads.forEach { assertNotNull(list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TemplateView>(R.id.my_template).ad) }

        BillRepository.setSubscription(app, true)
        assertEquals(5, rows(launch()).itemCount)
    }

    @Test
    fun anEmptyCacheShowsTheSpinnerThenTheLoadedRowsOnce() {
        val server = serveModList(Mod.toJSONArray(mods(3)))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.findViewById<View>(R.id.mainFragmentPlace)
        // With nothing cached, the spinner shows until the served mods arrive; the three mods then
        // make three rows, with no ad row added.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.progress).visibility)
        settle()
        assertEquals(View.GONE, view.findViewById<View>(R.id.progress).visibility)
        assertEquals(3, rows(view).itemCount)
        server.shutdown()
    }

    @Test
    fun reloadWritesWhatTheServerSendsAndKeepsItOnAnError() {
        var calls = 0
        // Each call serves one answer, reloads, waits and shuts the server down; calls counts how
        // often reload's callback ran.
        fun reloadFrom(body: String, code: Int = 200) {
            val server = serveModList(body, code)
            App.reload(app) { calls++ }
            settle()
            server.shutdown()
        }
        reloadFrom(Mod.toJSONArray(mods(2)))
        assertEquals(mods(2), App.mods)
        assertEquals(mods(2), App.readCache(app))
        assertEquals(1, calls)

        // A 500 leaves the list and the cache untouched and makes no callback, while an empty 200
        // body becomes an empty list and does call back.
        reloadFrom("oops", 500)
        assertEquals(mods(2), App.mods)
        assertEquals(mods(2), App.readCache(app))
        assertEquals(1, calls)

        reloadFrom("")
        assertEquals(emptyList<Mod>(), App.mods)
        assertEquals(2, calls)
    }

    @Test
    fun offlineReloadReadsTheCacheThenTheSampleMods() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Offline, reload reads the cache and, with none, falls back to Test.MODS, which is named
        // in full because org.junit.Test is imported.
        shadowOf(cm).setDefaultNetworkActive(false)
        App.reload(app)
        assertEquals(org.torravik.koaldmods.Test.MODS, App.mods)
        App.writeCache(app, mods(1))
        App.reload(app)
        assertEquals(mods(1), App.mods)
    }

    @Test
    fun modJsonDropsTheAdFlagAndFillsInAMissingTitle() {
        val mod = Mod("t", "x", "i", "d", true)
        // The ad flag does not survive toJSONArray or toString, and an empty object reads as
        // "test", "test" with the last two fields empty.
        assertFalse(Mod.fromJSONArray(Mod.toJSONArray(listOf(mod)))[0].isAdPlace)
        assertEquals(Mod("t", "x", "i", "d"), Mod.fromJSON(mod.toString()))
        assertEquals(Mod("test", "test", "", ""), Mod.fromJSON("{}"))
    }
}
