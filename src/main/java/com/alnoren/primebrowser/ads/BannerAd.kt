/*
 * A RelativeLayout that requests an AdMob banner as soon as any of its constructors runs. It adds
 * the banner view to itself only after the banner has loaded, and collapses itself to GONE when
 * loading fails. Each constructor creates sharedPrefHelper before loading, because loadPrimaryAd
 * reads the stored ad settings from it. refresh repeats the same request.
 */
package com.alnoren.primebrowser.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class BannerAd : RelativeLayout {

    private var sharedPrefHelper: SharedPrefHelper


    constructor(context: Context?) : super(context) {
        sharedPrefHelper = SharedPrefHelper(getContext())

        loadPrimaryAd()
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs){

        this.sharedPrefHelper = SharedPrefHelper(getContext())

        loadPrimaryAd()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int):super(context, attrs, defStyleAttr) {

        sharedPrefHelper = SharedPrefHelper(getContext())

        loadPrimaryAd()
    }

    /**
     * Goes through the same settings check as construction and builds a new AdView.
     */
    fun refresh() {
        loadPrimaryAd()
    }

    private fun loadPrimaryAd() {

        // Without stored ad settings no request is made and the layout stays empty.
        if(sharedPrefHelper.adSetting.data!=null){
            // Either value of primaryAd leads to the AdMob banner.
            if (sharedPrefHelper.adSetting.data.primaryAd =="facebook"){
                loadGoogleBannerAd()
            }else{
                loadGoogleBannerAd()
            }
        }
    }

    private fun loadGoogleBannerAd() {

        // The view's own context builds the AdView, while the unit id is read from the
        // application's resources.
        val adView = AdView(context)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = DownloaderIn.instance.resources.getString(R.string.admob_banner_ad_id)
        adView.adListener = object: AdListener(){
            override fun onAdLoaded() {
                super.onAdLoaded()
                // The AdView joins the layout only after it loads, so an unfilled request leaves
                // nothing on screen. A load after an earlier failure shows the container again.
                visibility = View.VISIBLE
                addView(adView)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError?) {
                super.onAdFailedToLoad(loadAdError)
                // GONE rather than INVISIBLE, so a failed banner takes no space in its parent.
                visibility = View.GONE
            }
        }
        adView.loadAd(AdRequest.Builder().build())
    }

}
