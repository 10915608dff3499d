/*
 * A RelativeLayout that shows an AdMob unified native ad, but only when the caller runs
 * loadPrimaryAd; none of the constructors request anything. When stored ad settings exist, an
 * AdLoader asks for an ad whose video starts muted and whose AdChoices icon sits at the top right.
 * On success it inflates layout_google_native_ad, fills the asset views through
 * populateUnifiedNativeAdView, and puts the result in place of whatever the target layout held. On
 * failure it calls beGone on that target. The target is the layout passed in, or this view itself
 * when that argument is null.
 */
package com.alnoren.primebrowser.ads

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

class NativeAd : RelativeLayout {

    /**
     * Created in every constructor from the view's context and read by loadPrimaryAd for the
     * stored ad settings.
     */
    private var sharedPrefHelper: SharedPrefHelper

    constructor(context: Context?) : super(context){
        sharedPrefHelper = SharedPrefHelper(getContext())
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs){
        sharedPrefHelper = SharedPrefHelper(getContext())
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int):super(context, attrs, defStyleAttr) {

        sharedPrefHelper = SharedPrefHelper(getContext())

    }

    /**
     * externalLayout lets the ad appear in another container; passing null shows it in this view.
     */
    fun loadPrimaryAd(externalLayout: RelativeLayout?) {
        // When no ad settings are stored, no ad is requested and the layout stays empty.
        if(sharedPrefHelper.adSetting.data!=null){
            // Both branches request the same AdMob native ad.
            if (sharedPrefHelper.adSetting.data.primaryAd=="facebook"){
                loadGoogleNativeAd(externalLayout)
            }else{
                loadGoogleNativeAd(externalLayout)
            }
        }
    }

    private fun loadGoogleNativeAd(externalLayout: RelativeLayout?) {

        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        // A new AdLoader is built with the view's context on each call; the unit id comes from the
        // application's resources.
        AdLoader.Builder(context, DownloaderIn.instance.resources.getString(R.string.admob_native_ad_id))
            .forUnifiedNativeAd { unifiedNativeAd ->
                val adView = LayoutInflater.from(context)
                    .inflate(
                        R.layout.layout_google_native_ad,
                        null, false
                    ) as UnifiedNativeAdView
                // The inflated view has no parent until it is added below. Its asset views are
                // assigned and filled first, then the ad is bound to it.
                populateUnifiedNativeAdView(unifiedNativeAd, adView)
                adView.setNativeAd(unifiedNativeAd)
                // Show the ad in the given layout, or in this view when none is given
                externalLayout?.let {
                    // Clearing first means a later load replaces the earlier ad instead of adding
                    // a second one beside it.
                    it.removeAllViews()
                    it.addView(adView)
                } ?: apply {
                    removeAllViews()
                    addView(adView)
                }

            }
            .withAdListener(
                object : AdListener() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError?) {
                        super.onAdFailedToLoad(loadAdError)
                        // Hides the same target that would have held the ad: the passed layout, or
                        // this view when none was given.
                        externalLayout?.let { it.beGone() } ?: this@NativeAd.beGone()
                    }
                })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .setVideoOptions(videoOptions)
                    .build()
            )
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    /**
     * Looks up each asset view by id in the inflated layout. That layout must contain these ids
     * with views of the cast types; a missing id or a different widget type can make the casts
     * below throw.
     */
    private fun populateUnifiedNativeAdView(
        nativeAd: UnifiedNativeAd,
        adView: UnifiedNativeAdView
    ) {
        with(adView) {
            // Assigning these properties registers each view with the UnifiedNativeAdView as the
            // holder of that asset.
            mediaView = findViewById<MediaView>(R.id.adMedia)
            headlineView = findViewById<TextView>(R.id.adHeadline)
            bodyView = findViewById<TextView>(R.id.adBody)
            callToActionView = findViewById<Button>(R.id.adCallToAction)
            iconView = findViewById<ImageView>(R.id.adAppIcon)
            priceView = findViewById<TextView>(R.id.adPrice)
            starRatingView = findViewById<RatingBar>(R.id.adStars)
            storeView = findViewById<TextView>(R.id.adStore)
            advertiserView = findViewById<TextView>(R.id.adAdvertiser)

            (headlineView as TextView).text = nativeAd.headline
            // Headline and media content are set without a null check, unlike the optional assets
            // below.
            mediaView.mediaContent = nativeAd.mediaContent

            // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
            // check before trying to display them.
            with(bodyView) {
                if (nativeAd.body == null) {
                    visibility = View.INVISIBLE
                } else {
                    visibility = View.VISIBLE
                    (this as TextView).text = nativeAd.body
                }
            }
            with(callToActionView) {
                if (nativeAd.callToAction == null) {
                    visibility = View.INVISIBLE
                } else {
                    visibility = View.VISIBLE
                    (this as Button).text = nativeAd.callToAction
                }
            }
            // The icon uses GONE so its space collapses. The other optional assets use INVISIBLE
            // and keep their space, which leaves the rest of the layout where it is.
            with(iconView) {
                if (nativeAd.icon == null) {
                    visibility = View.GONE
                } else {
                    (this as ImageView).setImageDrawable(nativeAd.icon.drawable)
                    visibility = View.VISIBLE
                }
            }
            with(priceView) {
                if (nativeAd.price == null) {
                    visibility = View.INVISIBLE
                } else {
                    visibility = View.VISIBLE
                    (this as TextView).text = nativeAd.price
                }
            }
            with(storeView) {
                if (nativeAd.store == null) {
                    visibility = View.INVISIBLE
                } else {
                    visibility = View.VISIBLE
                    (this as TextView).text = nativeAd.store
                }
            }
            // starRating is a Double and is converted to the Float a RatingBar takes. The null
            // check above keeps the !! from throwing.
            with(starRatingView) {
                if (nativeAd.starRating == null) {
                    visibility = View.INVISIBLE
                } else {
                    (this as RatingBar).rating = nativeAd.starRating?.toFloat()!!
                    starRatingView.visibility = View.VISIBLE
                }
            }
            with(advertiserView) {
                if (nativeAd.advertiser == null) {
                    visibility = View.INVISIBLE
                } else {
                    (this as TextView).text = nativeAd.advertiser
                    advertiserView.visibility = View.VISIBLE
                }
            }

            // This method tells the Google Mobile Ads SDK that you have finished populating your
            // native ad view with this native ad.
            adView.setNativeAd(nativeAd)
        }
    }
}
