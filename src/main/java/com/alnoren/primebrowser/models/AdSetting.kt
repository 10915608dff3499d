/*
 * Holds ad configuration that Gson fills from JSON keys such as "google_banner", along with a
 * status string. Every Data field has a default, so Kotlin generates a no-argument constructor
 * that Gson can use, and JSON keys that are missing keep those defaults instead of becoming null.
 * Both classes implement Serializable so a whole settings object can be passed along, for example
 * as an Intent extra.
 */
package com.alnoren.primebrowser.models

import android.util.Log
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class AdSetting(var status: String, var data: Data) : Serializable {
    companion object {
        const val Google_Test_App_Id = "ca-app-pub-3940256099942544~3347511713"
        const val Google_Test_Rewarded_Ad_Id = "ca-app-pub-3940256099942544/5224354917"
    }

    /**
     * Fields without a SerializedName, such as id, are matched to JSON keys by their property
     * name.
     */
    data class Data(
        var id: String = "0",
        @SerializedName("facebook_banner")
        var fbBannerId: String = "YOUR_PLACEMENT_ID",
        @SerializedName("facebook_full_screen")
        var fbInterstitialId: String = "YOUR_PLACEMENT_ID",
        @SerializedName("facebook_native")
        var fbNativeAdId: String = "YOUR_PLACEMENT_ID",
        @SerializedName("google_app_id")
        var googleAppId: String = Google_Test_App_Id,
        @SerializedName("google_rewarded_ad_id")
        var googleRewardedAdId: String = Google_Test_Rewarded_Ad_Id,
        @SerializedName("google_banner")
        var googleBannerID: String = "ca-app-pub-3940256099942544/6300978111",
        @SerializedName("google_full_screen")
        var googleInterstitialId: String = "ca-app-pub-3940256099942544/1033173712",
        @SerializedName("google_native_ad")
        var googleNativeAd: String = "ca-app-pub-3940256099942544/2247696110",
        @SerializedName("desired_click")
        var desiredClick: Int = 5,
        @SerializedName("native_ad_count")
        var nativeAdCount: Int = 5,
        @SerializedName("primary_ad")
        var primaryAd: String = "facebook",
        @SerializedName("created_date")
        var createdDate: String = "facebook"
    ) : Serializable

    /**
     * Returns true only when googleAppId equals Google_Test_App_Id exactly. The log line runs on
     * every call, whatever the result.
     */
    fun usingTestAppId(): Boolean {
        Log.e("ad", "using test app id")
        return data.googleAppId == Google_Test_App_Id
    }
}
