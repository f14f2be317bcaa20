/*
 * Declares the Retrofit API for the remote configuration. Each createService call builds a new
 * Retrofit instance on DownloadService's shared client, with RxJava2 adapting calls and Gson
 * parsing the JSON.
 */
package com.evnenix.android.iemoji.common.network

import com.evnenix.android.iemoji.data.ConfigProtocol
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET

interface ConfigService {
    companion object ConfigServiceFactory {
        fun createService(): ConfigService {
            val retrofit = Retrofit.Builder()
                    .baseUrl("https://backend.example/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(DownloadService.client)
                    .build()
            return retrofit.create(ConfigService::class.java)
        }
    }

    /**
     * The path resolves against the base URL, and the Single emits one ConfigProtocol or an error.
     */
    @GET("config")
    fun fetchConfig(): Single<ConfigProtocol>
}
