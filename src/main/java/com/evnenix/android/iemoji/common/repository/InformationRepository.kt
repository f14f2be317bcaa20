/*
 * Fetches the information protocol from InformationService when the device is online and keeps the
 * last result as Gson JSON in preferences. getCachedInformation can then return it later, for
 * example while offline. The preferences file name and the key are both the info_preference
 * string.
 */
package com.evnenix.android.iemoji.common.repository

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.common.network.InformationService
import com.evnenix.android.iemoji.data.InformationProtocol
import com.evnenix.android.iemoji.util.NetworkUtil
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class InformationRepository private constructor(val networkService: InformationService) {
    private val preferences: SharedPreferences = IEmojiApp.context.getSharedPreferences(IEmojiApp.context.getString(R.string.info_preference), Context.MODE_PRIVATE)

    /**
     * Connectivity is read when fetchInformation is called, not on subscribe, so a Single kept and
     * subscribed later uses the old state. There is no observeOn, so the success callback and the
     * cache write run on the IO thread.
     */
    @SuppressLint("CheckResult")
    fun fetchInformation(): Single<InformationProtocol> =
            Single.just(NetworkUtil.getNetworkState().isConnected)
                    .flatMap { isConnected ->
                        if (isConnected)
                            networkService.fetchInformation().subscribeOn(Schedulers.io())
                        else
                            Single.error<InformationProtocol>(Throwable(IEmojiApp.context.getString(R.string.fetch_error)))
                    }.doOnSuccess {
                        preferences.edit().putString(IEmojiApp.context.getString(R.string.info_preference), Gson().toJson(it))
                                .apply()
                    }

    fun getCachedInformation(): InformationProtocol? {
        val content = preferences.getString(IEmojiApp.context.getString(R.string.info_preference), "")
        // An absent or empty entry gives null instead of a Gson parse.
        return if (TextUtils.isEmpty(content)) null else Gson().fromJson(content, InformationProtocol::class.java)
    }

    companion object {
        /**
         * Created when the class is first used and reads IEmojiApp.context, so IEmojiApp.onCreate
         * must have run first.
         */
        val instance = InformationRepository(InformationService.createService())
    }
}
