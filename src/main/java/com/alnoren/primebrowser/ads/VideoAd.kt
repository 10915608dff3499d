/*
 * Manages one rewarded video ad: it preloads the ad and, on request, shows it, with a loading
 * dialog while the ad is still loading. Both public entry points lead into the private showAd,
 * which branches on whether an ad object exists and whether it has finished loading. The shared
 * rewardedAd property is set when a load starts and cleared when a load fails, the ad closes or
 * the ad fails to show. A new ad is preloaded after each close. The triedOnce flag limits waiting
 * for a load already in progress to one 5-second delay before failure is reported.
 */
package com.alnoren.primebrowser.ads

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.dialogs.LoadingDialog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class VideoAd {

    var rewardedAd: RewardedAd? = null
    /**
     * Set when the single delayed retry is scheduled, and cleared on a preload from empty or when
     * that retry gives up.
     */
    var triedOnce: Boolean = false
    /**
     * Holds only the most recently created dialog, so a new dialog replaces the reference to an
     * earlier one.
     */
    var loadingDialog: LoadingDialog? = null

    // region Public methods
    fun loadAd() {
        // This is the preload path, with no activity and no-op callbacks. If an ad object already
        // exists, nothing happens, because both branches for an existing ad require shouldJustLoad
        // to be false.
        showAd(shouldJustLoad = true, activity = null, onCompletion = {}, onAdFailedToShow = {})
    }

    fun showAd(activity: Activity, onCompletion: () -> Unit, onAdFailedToShow: () -> Unit) {
        showAd(
            shouldJustLoad = false,
            activity = activity,
            onCompletion = onCompletion,
            onAdFailedToShow = onAdFailedToShow
        )
    }
    // endregion

    private fun showAd(shouldJustLoad: Boolean, activity: Activity?, onCompletion: () -> Unit, onAdFailedToShow: () -> Unit) {
        // A local snapshot of the mutable property lets the null check smart-cast, so isLoaded can
        // be read without !!.
        val currentRewardedAd = rewardedAd

        if (currentRewardedAd == null) {
            if (shouldJustLoad) {
                triedOnce = false
                createAndLoadRewardedAd(onAdLoaded = {}, onAdNotLoaded = {})
            } else if (activity is AppCompatActivity) {
                // The dialog is shown through supportFragmentManager, which is why this branch
                // needs an AppCompatActivity.
                loadingDialog = LoadingDialog()
                val args = Bundle()
                args.putString("loading_message", "")
                loadingDialog!!.arguments = args
                val fm = activity.supportFragmentManager
                loadingDialog!!.show(fm, loadingDialog!!.javaClass.simpleName)

                // Load the rewarded ad and then show it once it's loaded.
                createAndLoadRewardedAd(
                    onAdLoaded = {
                        if (loadingDialog != null && loadingDialog!!.isVisible) {
                            loadingDialog!!.dismissAllowingStateLoss()
                        }
                        showRewardedAd(activity, onCompletion, onAdFailedToShow)
                    },

                    onAdNotLoaded = {
                        // Loading failed: dismiss the loading dialog and tell the caller.
                        if (loadingDialog != null && loadingDialog!!.isVisible) {
                            loadingDialog!!.dismissAllowingStateLoss()
                        }
                        onAdFailedToShow()
                    }
                )
            }

        } else {

            // The ad is ready, so any leftover dialog is dismissed and the ad is shown at once.
            if (currentRewardedAd.isLoaded && !shouldJustLoad) {
                if (loadingDialog != null && loadingDialog!!.isVisible) {
                    loadingDialog!!.dismissAllowingStateLoss()
                }
                activity?.let {
                    showRewardedAd(it, onCompletion, onAdFailedToShow)
                }
            } else if (!rewardedAd!!.isLoaded && !shouldJustLoad) {
                // Not loaded yet: show a loading dialog and retry once after a delay.
                if (!triedOnce) {
                    // This case means an ad is still loading from an earlier load whose callbacks
                    // do nothing, so it cannot be awaited. Instead, after 5000 ms, showAd is
                    // called again. For example, if the load completes at 3 s, the recheck at 5 s
                    // finds isLoaded and shows the ad. If it is still loading, triedOnce is
                    // already true and the call fails.
                    triedOnce = true
                    if (activity is AppCompatActivity) {
                        loadingDialog = LoadingDialog()
                        val args = Bundle()
                        args.putString("loading_message", "")
                        loadingDialog!!.arguments = args
                        val fm = activity.supportFragmentManager
                        loadingDialog!!.show(fm, loadingDialog!!.javaClass.simpleName)
                        Handler(activity.mainLooper).postDelayed({
                            if (loadingDialog != null && loadingDialog!!.isVisible) {
                                loadingDialog!!.dismissAllowingStateLoss()
                            }
                            showAd(
                                false,
                                activity,
                                onCompletion,
                                onAdFailedToShow
                            )
                        }, 5000)
                    }
                } else {
                    // Resetting the flag gives the next showAd call a fresh 5-second wait.
                    triedOnce = false
                    onAdFailedToShow()
                }
            }
        }
    }

    /**
     * Builds a new ad from the application-wide instance and the rewarded ad unit ID resource,
     * starts loading it and stores it at once. Until the load callback fires, rewardedAd is
     * non-null but not loaded, which is the state the retry branch handles.
     */
    private fun createAndLoadRewardedAd(onAdLoaded: () -> Unit, onAdNotLoaded: () -> Unit) {
        val ad = RewardedAd(
            DownloaderIn.instance,
            DownloaderIn.instance.resources.getString(R.string.admob_rewarded_ad_id)
        )
        val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                onAdLoaded()
            }

            override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                Log.e("ad-error", "rewarded load: " + adError.message)
                // Clearing the failed ad makes the next call take the empty branch and create a
                // fresh ad.
                rewardedAd = null
                onAdNotLoaded()
            }
        }
        ad.loadAd(AdRequest.Builder().build(), adLoadCallback)
        rewardedAd = ad
    }

    private fun showRewardedAd(activity: Activity, onCompletion: () -> Unit, onAdFailedToShow: () -> Unit) {
        val adCallback: RewardedAdCallback = object : RewardedAdCallback() {
            override fun onRewardedAdOpened() {
                // Ad opened.
            }

            // The caller is notified before the next ad starts preloading, so later calls normally
            // find an ad loading or ready.
            override fun onRewardedAdClosed() {
                // Ad closed.
                rewardedAd = null
                onCompletion()
                createAndLoadRewardedAd(onAdLoaded = {}, onAdNotLoaded = {})
            }

            override fun onUserEarnedReward(reward: RewardItem) {
                // User earned reward.
            }

            // The failed ad is dropped, so the next showAd starts a new load.
            override fun onRewardedAdFailedToShow(adError: AdError) {
                Log.e("ad-error", "rewarded show: " + adError.message)
                rewardedAd = null
                onAdFailedToShow()
            }
        }
        // Callers reach this point only after a load has succeeded, when rewardedAd holds the
        // loaded ad.
        rewardedAd!!.show(activity, adCallback)
    }
}
