/*
 * Runs one subscription purchase through the Play Billing library and shows its price and outcome
 * on screen. When the view is created, initBilling builds the client and connects; after setup it
 * looks up the subscription's details to replace the default price in both terms texts. The
 * subscribe button looks the details up again and launches the purchase flow, whose outcome
 * returns through the purchases listener into handlePurchase. An acknowledged purchase or an
 * already-owned response stores the flag through BillRepository and swaps the title for a
 * thank-you message.
 */
package org.torravik.koaldmods.billing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import org.torravik.koaldmods.R
import org.torravik.koaldmods.databinding.FragmentBillBinding
import org.json.JSONObject

class BillFragment : Fragment(R.layout.fragment_bill) {
    /**
     * Holds the binding only between onCreateView and onDestroyView; callbacks use safe calls, so
     * billing results arriving after the view is gone write nothing.
     */
    private var binding: FragmentBillBinding? = null
    private lateinit var billingClient: BillingClient

    /**
     * Text used in both terms strings; it starts as the bill_default_price resource and becomes
     * the store's amount and currency once the details query parses them.
     */
    private var price = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        price = getString(R.string.bill_default_price)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentBillBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Starts the connection before the texts are filled; the terms texts below show the
        // default price until the asynchronous details query overwrites them.
        initBilling()

        binding?.buttonDecline?.setOnClickListener { activity?.finish() }

        binding?.buttonSubscribe?.setOnClickListener {
            querySubscription(billingClient)
        }
        binding?.textViewAll?.text = getString(R.string.bill_all_terms, price)
        binding?.textViewSub?.text = getString(R.string.bill_terms, price)
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    fun toast(message: Int) {
        activity?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() }
    }

    private fun initBilling() {
        activity?.let { activity ->
            val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
                val responseCode = billingResult.responseCode
                // Only OK carries purchases to handle; every other code just shows a toast, except
                // ITEM_ALREADY_OWNED, which also records the subscription.
                when (responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        purchases?.forEach { handlePurchase(it) }
                    }
                    // The store reports an existing subscription, so the flag is stored and the
                    // thank-you state shown without acknowledging anything.
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        toast(R.string.toast_already_owned)
                        BillRepository.setSubscription(activity, true)
                        binding?.titleTextView?.text = ""
                        binding?.messageView?.text = activity.getString(R.string.bill_thank)
                    }
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                        toast(R.string.toast_sub_unavailable)
                    }
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                        toast(R.string.toast_unavailable)
                    }
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                        toast(R.string.toast_user_cancelled)
                    }
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                        toast(R.string.toast_disconnected)
                    }
                    else -> toast(R.string.toast_error)
                }
            }
            // Pending purchases are allowed; handlePurchase skips them because it acknowledges
            // only the PURCHASED state.
            billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build()
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    val skuList = ArrayList<String>()
                    skuList.add(activity.getString(R.string.billing_id))
                    val params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(BillingClient.SkuType.SUBS)
                        .build()
                    // This query runs whatever code setup returned, and its own result code is
                    // ignored; only a returned list matters.
                    billingClient.querySkuDetailsAsync(params) { _: BillingResult, skuDetailsList: List<SkuDetails>? ->
                        skuDetailsList?.forEach { skuDetails ->
                            try {
                                // Reads the raw JSON rather than the formatted price:
                                // price_amount_micros "1990000" divided by 1,000,000 gives 1.99,
                                // so with currency code EUR the price becomes "1.99 EUR". Any
                                // parse failure keeps the previous price.
                                val json = JSONObject(skuDetails.originalJson)
                                val currency = json.getString("price_currency_code")
                                val priceMicros = json.getString("price_amount_micros").toFloat()
                                val amount = priceMicros / 1000_000f
                                price = "$amount $currency"
                            } catch (e: Exception) {
                            }
                            // Runs even when parsing failed, rewriting both texts with whatever
                            // price is current.
                            binding?.textViewSub?.text = activity.getString(R.string.bill_terms, price)
                            binding?.textViewAll?.text = activity.getString(R.string.bill_all_terms, price)
                        }
                    }
                    // Only these setup failures are reported; a developer error also closes the
                    // screen, while OK and any other code pass silently.
                    when (billingResult.responseCode) {
                        BillingResponseCode.BILLING_UNAVAILABLE -> {
                            toast(R.string.toast_unavailable)
                        }
                        BillingResponseCode.DEVELOPER_ERROR -> {
                            toast(R.string.toast_error)
                            activity.finish()
                        }
                        BillingResponseCode.ERROR -> {
                            toast(R.string.toast_error)
                        }
                        else -> {
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

    /**
     * Looks the subscription up again on each click and launches the flow with the returned
     * details; the purchase result arrives later in the purchases listener.
     */
    private fun querySubscription(billingClient: BillingClient) {
        val skuList = ArrayList<String>()
        skuList.add(getString(R.string.billing_id))
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)
            .build()
        billingClient.querySkuDetailsAsync(params) { _: BillingResult, skuDetailsList: List<SkuDetails>? ->
            // Process the result.
            skuDetailsList?.forEach { skuDetails ->
                val billingParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()
                // launchBillingFlow returns a code for starting the flow; only the listed failures
                // produce a toast, other codes are ignored.
                val responseCode = billingClient.launchBillingFlow(requireActivity(), billingParams).responseCode
                when (responseCode) {
                    BillingResponseCode.BILLING_UNAVAILABLE -> {
                        toast(R.string.toast_unavailable)
                    }
                    BillingResponseCode.SERVICE_TIMEOUT -> {
                        toast(R.string.toast_timeout)
                    }
                    BillingResponseCode.SERVICE_DISCONNECTED -> {
                        toast(R.string.toast_disconnected)
                    }
                    else -> {
                    }
                }
            }
            // An empty list means the store knows no such subscription; a null list shows no
            // toast.
            if (skuDetailsList != null && skuDetailsList.isEmpty()) {
                toast(R.string.toast_no_subscribes)
            }
        }
    }

    /**
     * Acknowledges a purchase that is fully paid and not yet acknowledged, and stores the
     * subscription only once the store confirms it; pending purchases are left alone.
     */
    fun handlePurchase(purchase: Purchase) {
        if (!purchase.isAcknowledged) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED){
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { acknowledgeResult ->
                    if (acknowledgeResult.responseCode == BillingResponseCode.OK) {
                        // The acknowledgment answers asynchronously, so the fragment may be
                        // detached by then, and the flag is not stored.
                        activity?.let { activity ->
                            BillRepository.setSubscription(activity, true)
                            binding?.titleTextView?.text = ""
                            binding?.messageView?.text = getString(R.string.bill_thank)
                            toast(R.string.toast_confirmed)
                        }
                    }
                }
            }
        }
        // Shown for every purchase passed in, whether or not it was acknowledged here.
        toast(R.string.bill_thank)
    }
}
