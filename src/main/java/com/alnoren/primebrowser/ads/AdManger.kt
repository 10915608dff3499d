/*
 * Keeps one shared instance that shows an AdMob interstitial on every desiredClick-th navigation
 * and otherwise moves on at once. Each showInterstitialAd call stores its context, intent and
 * callback in fields that the ad listener reads later. A call made while an ad is still pending
 * therefore replaces what that ad runs when it fails or closes. Moving on starts the stored
 * intent, then runs the callback after 300 ms.
 */
package com.alnoren.primebrowser.ads

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.dialogs.LoadingDialog
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError

class AdManger private constructor() {
    private var context: Context? = null
    private var intent: Intent? = null
    private var gotoNextHandler: (() -> Unit)? = null

    private val loadingDialog by lazy { LoadingDialog() }

    /**
     * Read once from the stored ad settings in getInstance. A value of 0 or less starts the
     * counter at or below zero, and the decrement moves it away from zero, so no ad is shown until
     * the Int wraps around.
     */
    private var desiredClick:Int = 1

    private var clickCounter: Int = 1

    private val sharedPrefHelper: SharedPrefHelper by lazy {
        SharedPrefHelper(DownloaderIn.instance)
    }

    fun showInterstitialAd(
        context: Context,
        intent: Intent? = null,
        gotoNextHandler: (() -> Unit)? = null) {

        this.context = context
        this.intent = intent
        this.gotoNextHandler = gotoNextHandler

        // Only every desiredClick-th call actually shows an ad
        clickCounter--
        if (clickCounter != 0){
            gotoNext()
        } else{
            // With desiredClick 3, the first two calls take the counter 3→2→1 and move on. The
            // third call reaches 0, resets the counter to 3 and shows the ad.
            clickCounter = desiredClick
            showLoading()
            loadPrimaryAd()
        }
    }

    /**
     * Stores the same handler that showInterstitialAd stores again, so this behaves as
     * showInterstitialAd with no intent.
     */
    fun showAdForHomeSiteButton(
            context: Context,
            handler: () -> Unit){

        this.gotoNextHandler = handler
        showInterstitialAd(context, null, handler)
    }


    /**
     * Either value of primaryAd leads to the AdMob interstitial.
     */
    private fun loadPrimaryAd() {
        if (sharedPrefHelper.adSetting.data.primaryAd=="facebook"){
            loadGoogleAd()
        }else{
            loadGoogleAd()
        }
    }

    /**
     * A new InterstitialAd is built for each request. gotoNext runs once, either on load failure
     * or on close, so after a successful load the next screen waits until the user dismisses the
     * ad.
     */
    private fun loadGoogleAd() {

        val interstitialAd = InterstitialAd(context)
        interstitialAd.adUnitId = DownloaderIn.instance.resources.getString( R.string.admob_interstitial_ad_id)
        interstitialAd.adListener = object: AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError?) {
                super.onAdFailedToLoad(loadAdError)
                hideLoading()
                gotoNext()


            }

            override fun onAdClosed() {
                super.onAdClosed()
                gotoNext()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                hideLoading()
                interstitialAd.show()
            }
        }

        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * Handler() binds to the calling thread's Looper, so the delayed callback runs on the thread
     * that reached this method.
     */
    private fun gotoNext() {
        intent?.let { context?.startActivity(it) }
        gotoNextHandler?.let {
            Handler().postDelayed(Runnable {
                it.invoke()
            },300)
        }
    }


    private fun showLoading() {

        with(loadingDialog){
            arguments = Bundle().apply {
                putString("loading_message", "Showing ad")
            }
            // The context given to showInterstitialAd must be an AppCompatActivity; any other
            // context makes this cast throw.
            show((this@AdManger.context as AppCompatActivity).supportFragmentManager, javaClass.simpleName)
        }
    }

    private fun hideLoading() {
        // Allowing state loss lets the dialog close even when the ad callback arrives after the
        // activity has saved its state.
        loadingDialog.dismissAllowingStateLoss()
    }


    companion object {
        @Volatile
        private var instance: AdManger? = null

        fun getInstance(): AdManger {
            return instance ?: synchronized(this) {
                instance ?: AdManger().apply {
                    desiredClick = SharedPrefHelper(DownloaderIn.instance).adSetting.data.desiredClick
                    clickCounter = desiredClick
                    instance = this
                }
            }
        }
    }
}
