/*
 * Checks the subscription screen and the stored subscription flag: the default-price terms and the
 * decline button, the effect of store answers, the start-up purchase check, and that subscribers
 * skip the screen.
 */
package org.torravik.koaldmods

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.torravik.koaldmods.billing.BillActivity
import org.torravik.koaldmods.billing.BillRepository

@RunWith(RobolectricTestRunner::class)
class BillTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun billScreen(): BillActivity {
        // For a non-subscriber, MainActivity queues the subscription screen on setup, and that
        // intent builds BillActivity exactly as the app launched it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return Robolectric.buildActivity(BillActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** What the store's app broadcasts to the billing library when a purchase changes. */
    private fun storeAnswers(code: Int) {
        app.sendBroadcast(Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", code))
        // Idling runs the receiver and the billing listener before the test reads toasts or the
        // flag.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theScreenShowsTheDefaultPriceAndDeclineClosesIt() {
        val bill = billScreen()
        val price = app.getString(R.string.bill_default_price)
        assertEquals(app.getString(R.string.bill_terms, price), bill.findViewById<TextView>(R.id.textViewSub).text)
        assertEquals(app.getString(R.string.bill_all_terms, price), bill.findViewById<TextView>(R.id.textViewAll).text)
        // Besides showing the default-price terms, opening the screen must toast
        // toast_unavailable, and decline must finish it.
        assertEquals(app.getString(R.string.toast_unavailable), ShadowToast.getTextOfLatestToast())
        bill.findViewById<TextView>(R.id.buttonDecline).performClick()
        assertTrue(bill.isFinishing)
    }

    @Test
    fun anOwnedSubscriptionSubscribesAndThanksAndACancelIsToldOnly() {
        val bill = billScreen()
        // USER_CANCELED only toasts and leaves the flag false; ITEM_ALREADY_OWNED toasts, swaps
        // the message for bill_thank and sets the flag.
        storeAnswers(BillingResponseCode.USER_CANCELED)
        assertEquals(app.getString(R.string.toast_user_cancelled), ShadowToast.getTextOfLatestToast())
        assertFalse(BillRepository.getSubscription(app))

        storeAnswers(BillingResponseCode.ITEM_ALREADY_OWNED)
        assertEquals(app.getString(R.string.toast_already_owned), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.bill_thank), bill.findViewById<TextView>(R.id.messageView).text)
        assertTrue(BillRepository.getSubscription(app))
    }

    @Test
    fun theStartUpCheckClearsTheFlagWhenNoPurchaseIsFound() {
        BillRepository.setSubscription(app, true)
        // Idling runs the queued start-up check, which finds no purchase and must clear the flag
        // again.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(BillRepository.getSubscription(app))
    }

    @Test
    fun aSubscriberGetsNoSubscriptionScreen() {
        // Idle first so the start-up check is over and cannot clear the flag set next;
        // MainActivity must then start nothing.
        shadowOf(Looper.getMainLooper()).idle()
        BillRepository.setSubscription(app, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
