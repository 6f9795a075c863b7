/*
 * Shows one mod page: it fills the title, text and image from a JSON argument, loads a native ad
 * when the user has no subscription, and wires a single button. A non-final page hides the button
 * behind a countdown of about 3.4 seconds. After that, a click hands the mod to the host through
 * FinalAction. The final page shows the steps text and a download button instead. The button opens
 * the mod's download URL and calls MainActivity.start 4.5 seconds later. Pages should be built
 * with create, which packs the arguments that onCreate reads.
 */
package org.torravik.koaldmods

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import org.torravik.koaldmods.billing.BillRepository
import org.torravik.koaldmods.databinding.FragmentPageBinding

class PageFragment : Fragment(R.layout.fragment_page) {

    private lateinit var mod: Mod
    private var isFinal = false

    private var action: FinalAction? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement FinalAction, or this cast throws ClassCastException.
        action = context as FinalAction?
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, an empty JSON object is parsed instead.
        mod = Mod.fromJSON(arguments?.getString(ARG_MOD) ?: "{}")
        isFinal = arguments?.getBoolean(ARG_FINAL) ?: false
        // The retained instance skips onCreate across configuration changes, so mod and isFinal
        // persist while only the view is rebuilt.
        retainInstance = true
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentPageBinding.inflate(inflater, container, false)
        return binding?.root
    }


    /**
     * Non-null only between onCreateView and onDestroyView. Every use goes through ?. so late
     * timer or ad callbacks do nothing once the view is gone.
     */
    private var binding: FragmentPageBinding? = null
    private var timer: CountDownTimer? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.titleTextView?.text = mod.title
        binding?.textView?.text = mod.text

        binding?.imageView?.let {
            Glide.with(it.context).load(mod.imageUrl).error(android.R.drawable.stat_notify_error).diskCacheStrategy(
                DiskCacheStrategy.ALL).into(it)
        }


        binding?.root?.let {
            // Native ads are only shown to users without a subscription
            if (!BillRepository.getSubscription(it.context)) {
                val builder = AdLoader.Builder(it.context, it.context.getString(R.string.ad_mob_native))
                val ad = builder.forUnifiedNativeAd { unifiedNativeAd: UnifiedNativeAd ->
                    val styles = NativeTemplateStyle.Builder().build()
                    val template: TemplateView? = it.findViewById<TemplateView>(R.id.my_template)
                    template?.setStyles(styles)
                    template?.setNativeAd(unifiedNativeAd)

                    // If the activity is already destroyed when the ad arrives, the ad has been
                    // set on the template and is then destroyed.
                    activity?.let { activity ->
                        if (activity.isDestroyed) {
                            unifiedNativeAd.destroy()
                        }
                    }
                }

                ad.withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                    }
                }).withNativeAdOptions(NativeAdOptions.Builder().build())

                val adLoader = ad.build()
                if (!adLoader.isLoading) {
                    adLoader.loadAd(Ad.createRequest(it.context))
                }
            }
        }


        binding?.buttonNext?.setOnClickListener {

            action?.toFinalAction(mod.toString())
        }

        if (isFinal) {
            binding?.buttonNext?.text = getString(R.string.button_download)
            binding?.stepsTextView?.visibility = View.VISIBLE
            // Replaces the listener set above, so the final page never calls toFinalAction.
            binding?.buttonNext?.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mod.downloadUrl))
                // Runs on the main thread 4500 ms after the click. It is skipped if the fragment
                // has no activity by then.
                Handler(Looper.getMainLooper()).postDelayed({
                    activity?.let {
                        MainActivity.start(it)
                    }
                }, 4500)

                startActivity(intent)
            }
        } else {
            binding?.counterPlace?.visibility = View.VISIBLE
            binding?.buttonNext?.visibility = View.GONE
            timer = object : CountDownTimer(3400, 100) {

                override fun onTick(millisUntilFinished: Long) {
                    // Rounds up to whole seconds: 3400 ms gives 3 + 1 = 4 and 999 ms gives 0 + 1 =
                    // 1, so the display counts 4 down to 1.
                    binding?.timerTextView?.text = ((millisUntilFinished / 1000) + 1).toString()
                }

                override fun onFinish() {
                    binding?.counterPlace?.visibility = View.GONE
                    binding?.buttonNext?.visibility = View.VISIBLE
                }
            }.start()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The retained fragment lets go of the old view; a new view starts its own countdown.
        timer?.cancel()
        binding = null
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference so clicks after detaching call nothing.
        action = null
    }

    companion object {
        private const val ARG_MOD = "mod json"
        private const val ARG_FINAL = "final form"

        /**
         * Stores the JSON and final flag in the arguments bundle. Omitting isFinal makes a
         * non-final, countdown page.
         */
        fun create(modJSON: String, isFinal: Boolean = false): Fragment = PageFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_MOD, modJSON)
                putBoolean(ARG_FINAL, isFinal)
            }
        }
    }

    interface FinalAction {
        fun toFinalAction(json: String)
    }
}
