/*
 * Fetches the app promotion over the network and publishes its progress as Resource states in
 * LiveData. getAppPromotion posts Loading, then runs the request in a coroutine in the ViewModel's
 * scope. It posts Success only when the response is successful, has a non-empty body, and parses
 * to a status of "1". Every other outcome, thrown exceptions included, posts the same Error
 * message.
 */
package com.alnoren.primebrowser.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alnoren.primebrowser.models.AppPromotion
import com.alnoren.primebrowser.network.NetworkCall
import com.alnoren.primebrowser.network.NetworkData
import com.alnoren.primebrowser.util.Resource
import com.google.gson.Gson
import kotlinx.coroutines.launch

class AppPromotionViewModel : ViewModel() {
    var appPromotionLive = MutableLiveData<Resource<AppPromotion>>()

    fun getAppPromotion(){
        // Loading is posted before the coroutine starts, so the request's outcome is always posted
        // after it.
        appPromotionLive.postValue(Resource.Loading())

        viewModelScope.launch {
            try {
            val response = NetworkCall.getPostResponse(NetworkData.APP_PROMOTION)
            if (response.isSuccessful){
                val res = response.body()?.string()

                if (!res.isNullOrEmpty()){
                    // Gson maps the body onto AppPromotion; malformed JSON throws and is handled
                    // by the catch below.
                    val result = Gson().fromJson<AppPromotion>( res, AppPromotion::class.java)

                    if (result.status == "1"){
                        appPromotionLive.postValue(Resource.Success(result) )
                    }

                    else
                        appPromotionLive.postValue(Resource.Error("could not fetch app"))
                }
                // An empty body, like a failed status below, ends the loading state as an error.
                else appPromotionLive.postValue(Resource.Error("could not fetch app"))

            }
            else appPromotionLive.postValue(Resource.Error("could not fetch app"))

            } catch (e: Exception) {
                // Network failures and parse errors both end here as the same Error.
                appPromotionLive.postValue(Resource.Error("could not fetch app"))
            }
        }
    }
}
