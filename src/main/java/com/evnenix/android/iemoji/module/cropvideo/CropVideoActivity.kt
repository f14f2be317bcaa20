/*
 * Lets the user choose a crop region on a video and passes it on for cropping. The path arrives in
 * the "video_uri" extra and the presenter loads it into the crop view. The finish button sends the
 * view's crop ratios to the presenter. The presenter then calls back to open the template screen
 * with the cropped file.
 */
package com.evnenix.android.iemoji.module.cropvideo

import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.module.base.BaseActivity
import com.evnenix.android.iemoji.module.newtemplate.NewTemplateActivity
import com.evnenix.android.iemoji.widget.video.CropTextureVideoView
import com.evnenix.android.iemoji.widget.video.VideoPlayer

class CropVideoActivity : BaseActivity(), CropVideoContract.CropVideoView {
    private lateinit var presenter: CropVideoPresenter
    private lateinit var cropTextureVideoView: CropTextureVideoView
    private lateinit var videoPath: String

    override fun initViews() {
        val path = intent?.getStringExtra("video_uri")
        // Without a path there is nothing to play, so the screen shows an error and closes.
        if (path == null) {
            showToast(getString(R.string.choose_video_error))
            finish()
            return
        }
        videoPath = path
        // Must be assigned before refresh, because the presenter gets its player from this view
        // through getVideoPlayer.
        cropTextureVideoView = findViewById(R.id.videoView)
        presenter = CropVideoPresenter(this, videoPath)
        presenter.refresh()
    }

    override fun loadData() {
        findViewById<FrameLayout>(R.id.back_to_pre).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.crop_finish).setOnClickListener {
            presenter.cropVideo(cropTextureVideoView.getCropParam())
        }
    }

    override fun getVideoPlayer(): VideoPlayer = cropTextureVideoView

    override fun getLayoutId(): Int = R.layout.activity_crop_video

    override fun navigateToNewTemplate(path: String) {
        val intent = Intent(this, NewTemplateActivity::class.java)
        intent.putExtra("video_path", path)
        startActivity(intent)
    }
}
