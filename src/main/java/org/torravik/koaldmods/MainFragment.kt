/*
 * Shows cached mods in a RecyclerView, mixing in native ad rows for users without a subscription.
 * onViewCreated fills a mutable list from App.readCache and gives that same list to the adapter,
 * so later additions only need notifyDataSetChanged. An empty cache triggers App.reload and a
 * reread on the UI thread. The adapter picks Holder or AdHolder by each entry's isAdPlace, and the
 * newest ad row view is kept in viewForDialog for Holder's clicks.
 */
package org.torravik.koaldmods

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.ViewTarget
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdOptions

import org.torravik.koaldmods.billing.BillRepository
import org.torravik.koaldmods.databinding.FragmentMainBinding

class MainFragment : Fragment() {
    var binding: FragmentMainBinding? = null
    /**
     * Last item view inflated for an ad row; while it is null, clicks from non-subscribers open
     * PageActivity directly.
     */
    var viewForDialog: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentMainBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.let { activity ->
            val list = mutableListOf<Mod>()
            list.addAll(App.readCache(activity))
            binding?.recyclerView?.adapter = Adapter(list)
            // Empty cache: the reload callback rereads the cache into the same list, and the
            // progress UI stays visible only if it is still empty. No ad entries are added on this
            // path.
            if (list.isEmpty()) {
                App.reload(activity) {
                    activity.runOnUiThread {
                        list.addAll(App.readCache(activity))
                        binding?.recyclerView?.adapter?.notifyDataSetChanged()
                        if (list.isEmpty()) {
                            showUI()
                        } else {
                            hideUI()
                        }
                    }
                }
            } else {
                hideUI()
                // One blank entry is added, and a second when the list then exceeds 5: 4 mods give
                // 5 items, while 5 mods give 7. Shuffling repeats until position 1 holds an
                // isAdPlace entry, so the added entries must be ad places; list[1] exists because
                // at least one mod is present.
                if (!BillRepository.getSubscription(activity)) {
                    list.add(Mod("", "", "", "", true))
                    if (list.size > 5) {
                        list.add(Mod("", "", "", "", true))
                    }
                    while (!list[1].isAdPlace) {
                        list.shuffle()
                    }
                    binding?.recyclerView?.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so destroyed views are not held; callbacks arriving later, such as the
        // reload one, see null and skip their view updates.
        binding = null
    }

    fun showUI() {
        binding?.progress?.visibility = View.VISIBLE
        binding?.progressText?.visibility = View.VISIBLE
    }

    fun hideUI() {
        binding?.progress?.visibility = View.GONE
        binding?.progressText?.visibility = View.GONE
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.modTitleView)
        val imageView: AppCompatImageView = view.findViewById(R.id.modImageView)

        /**
         * Returns the Glide target, or null when the fragment has no activity, in which case
         * nothing is bound; onBindViewHolder ignores the result.
         */
        fun bind(mod: Mod): ViewTarget<ImageView, Drawable>? {
            activity?.let { activity ->
                titleTextView.text = mod.title
                imageView.setOnClickListener {
                    // Subscription is checked at click time, not bind time: subscribers open
                    // PageActivity, and others get PageDialog when an ad row view exists.
                    if (BillRepository.getSubscription(activity)) {
                        PageActivity.start(activity, mod.toString())
                    } else {
                        val ad = viewForDialog
                        if (ad != null) {
                            PageDialog(ad, mod).show(
                                activity.supportFragmentManager,
                                "Here can be your ad - Dialog"
                            )
                        } else {
                            PageActivity.start(activity, mod.toString())
                        }
                    }
                }
                // DiskCacheStrategy.ALL keeps both the source image and the resized result on
                // disk; a failed load shows the platform error icon.
                return Glide.with(activity).load(mod.imageUrl)
                    .error(android.R.drawable.stat_notify_error)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView)
            }
            return null
        }
    }

    inner class AdHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adLoader by lazy { createAdLoader(view.context) }

        fun createAdLoader(ctx: Context): AdLoader {
            return AdLoader.Builder(ctx, ctx.getString(R.string.ad_mob_native))
                .forUnifiedNativeAd { unifiedNativeAd -> // show the ad.
                    val styles = NativeTemplateStyle.Builder().build()
                    // looked up in this holder's item view, so each ad row shows its own ad
                    val template: TemplateView? =
                        itemView.findViewById(R.id.my_template)
                    // With up to 3 ads per load, each delivered ad replaces the previous one in
                    // the template; an ad arriving after the activity is destroyed is released
                    // right away.
                    template?.setStyles(styles)
                    template?.setNativeAd(unifiedNativeAd)
                    if (activity?.isDestroyed == true) {
                        unifiedNativeAd.destroy()
                    }
                }.withAdListener(object : AdListener() {
                    // Load failures are ignored, so the row keeps whatever it showed before,
                    // possibly an empty template.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                    }
                })
                .withNativeAdOptions(
                    NativeAdOptions.Builder().build()
                ).build()
        }

        fun bind() {
            // The lazy loader is built on first bind and reused; a load in flight is not
            // restarted, but a later bind loads again.
            if (!adLoader.isLoading) {
                adLoader.loadAds(
                    Ad.createRequest(context!!),
                    3
                )
            }
        }
    }

    private inner class Adapter(val mods: List<Mod>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val isAdType = 1
        val isModType = 2
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = if (viewType == isModType) {
                LayoutInflater.from(context).inflate(R.layout.minecraft_item, parent, false)
            } else {
                LayoutInflater.from(context).inflate(R.layout.native_ad_item, parent, false)
            }
            // Every ad row creation overwrites viewForDialog, so it points at the newest ad view.
            if (viewType == isAdType) viewForDialog = view
            return if (viewType == isModType) {
                Holder(view)
            } else {
                AdHolder(view)
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (mods[position].isAdPlace) {
                isAdType
            } else {
                isModType
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is Holder) {
                holder.bind(mods[position])
            } else {
                (holder as AdHolder).bind()
            }
        }

        override fun getItemCount(): Int = mods.size
    }
}
