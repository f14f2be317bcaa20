/*
 * Holds the OkHttp client shared by the app's Retrofit services and wraps a plain GET in a Single
 * that runs on the IO scheduler. A successful response reaches the subscriber unread, so the
 * subscriber owns its body and must consume or close it. A non-2xx response or one without a body
 * becomes an error instead.
 */
package com.evnenix.android.iemoji.common.network

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object DownloadService {
    val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

    fun getResponse(url: String): Single<Response> {
        return Single.create<Response> { emitter: SingleEmitter<Response> ->
            try {
                val request = Request.Builder()
                        .url(url)
                        .build()
                val response = client.newCall(request).execute()
                if (!response.isSuccessful || response.body() == null) {
                    // Building this message reads the body as text, which consumes it.
                    emitter.onError(Throwable("code: ${response.code()}\nbody:${response.body()?.string()}"))
                } else {
                    emitter.onSuccess(response)
                }
            } catch (e: IOException) {
                // no-op if the subscriber is already gone
                emitter.tryOnError(e)
            }
        }.subscribeOn(Schedulers.io())
    }
}
