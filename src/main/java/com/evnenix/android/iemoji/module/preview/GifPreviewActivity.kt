/*
 * Shows one GIF, given by URL in the intent, in a transparent full-screen window. It postpones the
 * enter transition until Glide has either delivered the GIF or failed, then resumes it. A tap on
 * the image, or a missing URL, closes the activity with its exit transition.
 */
package com.evnenix.android.iemoji.module.preview

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView

import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.common.glide.GlideApp
import com.evnenix.android.iemoji.module.base.BaseActivity

class GifPreviewActivity : BaseActivity() {

    companion object {

        const val KEY_GIF_URL = "gif_url"

    }

    private var gifUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature and flags are set before super.onCreate because requestWindowFeature
        // must come before any content view is added.
        window?.setBackgroundDrawableResource(R.color.photo_pick_transparent)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        gifUrl = intent.getStringExtra(KEY_GIF_URL)
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId(): Int = R.layout.activity_gif_preview

    override fun initViews() {
        loadGif()
    }

    override fun loadData() {
        findViewById<ImageView>(R.id.gifView).setOnClickListener {
            onBackPressed()
        }
    }

    private fun loadGif() {
        gifUrl?.let {
            // Both Glide callbacks resume the postponed transition, so it cannot stay paused
            // whether the load succeeds or fails.
            postponeEnterTransition()
            GlideApp.with(this)
                .asGif()
                .load(it)
                .into(object : SimpleTarget<GifDrawable>() {
                    override fun onResourceReady(resource: GifDrawable, transition: Transition<in GifDrawable>?) {
                        findViewById<ImageView>(R.id.gifView).setImageDrawable(resource)
                        resource.start()
                        startPostponedEnterTransition()
                    }

                    override fun onLoadFailed(drawable: Drawable?) {
                        super.onLoadFailed(drawable)
                        findViewById<ImageView>(R.id.gifView).setImageDrawable(drawable)
                        startPostponedEnterTransition()
                    }
                })
        } ?: run {
            // Without a URL there is nothing to show, so the activity closes at once.
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        // Plays the exit transition and drops full-screen mode before the normal back handling
        // runs.
        supportFinishAfterTransition()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onBackPressed()
    }

}
