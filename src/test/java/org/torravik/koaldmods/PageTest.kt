/*
 * Checks the path from a tapped mod to its page. Non-subscribers pass through a countdown dialog
 * that holds a native ad and is kept across recreation. Subscribers, and lists without an ad row,
 * open the page directly. The page counts down with interstitials, downloads, then returns to the
 * list.
 */
package org.torravik.koaldmods

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.torravik.koaldmods.billing.BillRepository

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mod = Mod("Chairs", "Nice chairs", "", "http://127.0.0.1/chairs.mcpack")

    private fun list(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains the BillActivity start queued on setup, so later reads see only intents the list
        // itself starts.
        shadowOf(activity).nextStartedActivity
        settle()
        return activity
    }

    private fun tapMod(activity: MainActivity): Intent? {
        val rows = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // View type 2 is a mod row, and its image is the tap target; first() throws when the list
        // has none.
        val row = (0 until rows.adapter!!.itemCount).first { rows.adapter!!.getItemViewType(it) == 2 }
        rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.modImageView).performClick()
        settle()
        return shadowOf(activity).nextStartedActivity
    }

    private fun page(): ActivityController<PageActivity> {
        // The MainActivity is only built, not set up: it is just the context in which
        // PageActivity.start queues the intent that the page is built from.
        val from = Robolectric.buildActivity(MainActivity::class.java).get()
        PageActivity.start(from, mod.toString())
        return Robolectric.buildActivity(PageActivity::class.java, shadowOf(from).nextStartedActivity).setup()
    }

    @Test
    fun aNonSubscriberOpensTheModThroughTheCountdownDialogHoldingTheAdRow() {
        // Two cached mods give the list an ad row, so the tap opens the countdown dialog and
        // starts no activity.
        App.writeCache(app, listOf(mod, mod))
        val activity = list()
        assertNull(tapMod(activity))
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        val content = dialog.dialog!!.findViewById<View>(R.id.adPlace) as android.view.ViewGroup
        assertNotNull(content.findViewById<TemplateView>(R.id.my_template))
        val next = dialog.dialog!!.findViewById<Button>(R.id.buttonNext)
        // The next button stays hidden until the countdown ends within one settle; tapping it
        // starts PageActivity and dismisses the dialog.
        assertEquals(View.GONE, next.visibility)
        settle()
        assertEquals(View.VISIBLE, next.visibility)
        next.performClick()
        settle()
        assertEquals(PageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.supportFragmentManager.fragments.none { it is DialogFragment })
    }

    @Test
    fun theCountdownDialogComesBackWithItsModWhenTheListIsRecreated() {
        App.writeCache(app, listOf(mod, mod))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(controller.get()).nextStartedActivity
        settle()
        tapMod(controller.get())
        // Recreating restores the dialog through the fragment manager. The second drain drops the
        // new activity's BillActivity start, and two settles let the restored countdown finish.
        controller.recreate()
        shadowOf(controller.get()).nextStartedActivity
        val dialog = controller.get().supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        repeat(2) { settle() }
        dialog.dialog!!.findViewById<Button>(R.id.buttonNext).performClick()
        // The restored dialog must open the same mod, so the intent's "extra mod json" must equal
        // the mod's JSON.
        assertEquals(mod.toString(), shadowOf(controller.get()).nextStartedActivity.getStringExtra("extra mod json"))
    }

    @Test
    fun aSubscriberOrAListWithoutAnAdRowOpensThePageDirectly() {
        App.writeCache(app, listOf(mod))
        // This settle lets the start-up check run before the flag is set, so it cannot clear it; a
        // single mod gets no ad row.
        settle()
        BillRepository.setSubscription(app, true)
        assertEquals(PageActivity::class.java.name, tapMod(list())!!.component!!.className)

        BillRepository.setSubscription(app, false)
        // With an empty cache, the single mod comes from the server, and the tap must still open
        // the page directly.
        App.writeCache(app, emptyList())
        val server = serveModList(Mod.toJSONArray(listOf(mod)))
        assertEquals(PageActivity::class.java.name, tapMod(list())!!.component!!.className)
        server.shutdown()
    }

    @Test
    fun thePageCountsDownThenTheFinalPageDownloadsAndReturnsToTheList() {
        val shown = InterstitialAd.shows
        val page = page().get()
        assertEquals("Chairs", page.findViewById<TextView>(R.id.titleTextView).text)
        assertEquals("Nice chairs", page.findViewById<TextView>(R.id.textView).text)
        settle()
        assertNotNull(page.findViewById<ImageView>(R.id.imageView).drawable)
        assertNotNull(page.findViewById<TemplateView>(R.id.my_template).ad)
        assertEquals(shown + 1, InterstitialAd.shows)
        page.findViewById<Button>(R.id.buttonNext).performClick()
        settle()
        // The next tap reaches the final step, which shows a second interstitial.
        val download = page.findViewById<Button>(R.id.buttonNext)
        assertEquals(app.getString(R.string.button_download), download.text)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.stepsTextView).visibility)
        assertEquals(shown + 2, InterstitialAd.shows)
        download.performClick()
        val view = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(mod.downloadUrl, view.dataString)
        // Waits long enough for the page to finish and start MainActivity on its own after the
        // download opens.
        repeat(3) { settle() }
        assertTrue(page.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun adsAreShownOnlyWhenAskedForWhileResumedAndNeverToSubscribers() {
        val controller = page()
        settle()
        val (loads, shows) = InterstitialAd.loads to InterstitialAd.shows
        // The first call loads while resumed but does not ask to show. The second asks to show,
        // but the page pauses before the load answers. So two loads are counted and nothing shows.
        Ad.loadAd(controller.get())
        settle()
        Ad.loadAd(controller.get(), true)
        controller.pause()
        settle()
        assertEquals(loads + 2, InterstitialAd.loads)
        assertEquals(shows, InterstitialAd.shows)

        // For a subscriber, a new page gets no native ad and makes no interstitial load.
        BillRepository.setSubscription(app, true)
        val page = page().get()
        settle()
        assertNull(page.findViewById<TemplateView>(R.id.my_template).ad)
        assertEquals(loads + 2, InterstitialAd.loads)
    }
}
