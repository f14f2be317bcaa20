/*
 * Configures the app-wide Glide instance. The annotation makes Glide's processor generate
 * GlideApp. registerComponents routes URL fetches through OkHttp, and applyOptions sets the
 * default decode format for every request.
 */
package com.evnenix.android.iemoji.common.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import okhttp3.OkHttpClient
import java.io.InputStream
import java.util.concurrent.TimeUnit

@com.bumptech.glide.annotation.GlideModule
class GlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // This client is separate from DownloadService.client and has its own 20-second connect,
        // read and write timeouts.
        val client = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        // replace, unlike append, drops the default GlideUrl-to-InputStream loaders, so every URL
        // fetch goes through this client.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(client))
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)
        val option = RequestOptions().apply {
            // ARGB_8888 keeps full colour and alpha, at four bytes per pixel.
            format(DecodeFormat.PREFER_ARGB_8888)
        }

        builder.apply {
            setDefaultRequestOptions(
                    option
            )
        }
    }
}
