// Stand-in for the AdMob native templates (com.google.android.ads.nativetemplates), which are no
// package in any registry: a frame that shows a plain "Ad" label once it holds an ad.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

class NativeTemplateStyle {
    class Builder {
        fun build() = NativeTemplateStyle()
    }
}

class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var ad: UnifiedNativeAd? = null
        private set

    fun setStyles(styles: NativeTemplateStyle) {}

    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        if (ad == null) addView(TextView(context).apply { text = "Ad" })
        ad = nativeAd
    }
}
