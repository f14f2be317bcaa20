/*
 * Declares the Retrofit API that fetches info.json as an InformationProtocol. Each createService
 * call builds a new Retrofit instance on DownloadService's shared client, with RxJava2 adapting
 * calls and Gson parsing.
 */
package com.evnenix.android.iemoji.common.network

import com.evnenix.android.iemoji.data.InformationProtocol
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET

interface InformationService {
    companion object InformationServiceFactory {
        fun createService(): InformationService {
            val retrofit = Retrofit.Builder()
                    .baseUrl("http://static.example/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(DownloadService.client)
                    .build()
            return retrofit.create(InformationService::class.java)
        }
    }

    /**
     * The Single emits one parsed object, or fails on a network or parse error.
     */
    @GET("info.json")
    fun fetchInformation(): Single<InformationProtocol>
}
