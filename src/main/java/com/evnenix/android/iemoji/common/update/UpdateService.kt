/*
 * Declares the Retrofit endpoint that returns the latest app version for a channel as a
 * VersionInfo. Each createService call builds a new Retrofit instance on DownloadService's shared
 * client, with RxJava2 adapting calls and Gson parsing the JSON.
 */
package com.evnenix.android.iemoji.common.update

import com.evnenix.android.iemoji.common.network.DownloadService
import com.evnenix.android.iemoji.data.VersionInfo
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface UpdateService {
    @GET("get_latest_version")
    fun getLatestVersion(@Query("channel") channel: String): Single<VersionInfo>


    companion object UpdateServiceFactory {
        fun createService(): UpdateService {
            val retrofit = Retrofit.Builder()
                    .baseUrl("https://backend.example/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(DownloadService.client)
                    .build()


            // A new proxy is created on every call, so callers such as UpdateManager.checkUpdate
            // build one per check.
            return retrofit.create(UpdateService::class.java)
        }
    }

}
