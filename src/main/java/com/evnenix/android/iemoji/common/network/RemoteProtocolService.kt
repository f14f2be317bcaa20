/*
 * Retrofit definition of the remote endpoint that serves template protocols page by page, built
 * with Gson decoding and RxJava2 Singles.
 */
package com.evnenix.android.iemoji.common.network

import com.evnenix.android.iemoji.data.TemplateProtocol
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface RemoteProtocolService {

    /**
     * Sends page and count as query parameters and decodes the JSON body into an array of
     * protocols.
     */
    @GET("get_item_template")
    fun fetchTemplatePage(@Query("page") page: Int,
                          @Query("count") count: Int): Single<Array<TemplateProtocol>>

    companion object {

        // Builds a fresh Retrofit instance on each call, reusing the client held by
        // DownloadService.
        fun createService(): RemoteProtocolService {
            return Retrofit.Builder()
                    .client(DownloadService.client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl("https://templates.example/")
                    .build()
                    .create(RemoteProtocolService::class.java)
        }
    }
}
