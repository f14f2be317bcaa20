/*
 * Stacks a TextureVideoView and a CropView overlay, both centered in a RelativeLayout. The crop
 * view is built in init, before any layout has happened, so it starts from the video view's zero
 * width and height. A layout-change listener on the video view later resizes the crop view to the
 * video size plus one handle on each side and gives it a new frame. setDataSource and prepare go
 * straight to the video view. The getCropX-style getters scale the crop values by the decoded
 * video size.
 */
package com.evnenix.android.iemoji.widget.video

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.widget.CropView

class CropTextureVideoView(context: Context, attributeSet: AttributeSet?) : RelativeLayout(context, attributeSet), VideoPlayer {
  private val videoView: TextureVideoView = TextureVideoView(context)
  private lateinit var mCropView: CropView
  /**
   * Read in initCropView. It pads the crop view by one handle width on every side of the video.
   */
  private var handleSize = 0

  init {
    // add video view
    val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    lp.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.video_margin_start)
    lp.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.video_margin_end)
    // Top and bottom margins use the default handle dimension. They leave room above and below the
    // video for the taller crop view.
    lp.topMargin = context.resources.getDimensionPixelOffset(R.dimen.crop_handle_size)
    lp.bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.crop_handle_size)
    lp.addRule(RelativeLayout.CENTER_IN_PARENT)
    addView(videoView, lp)

    // Runs after addView, but before layout, so videoView.width and height are still 0 here.
    initCropView(attributeSet)

    // add video view layout change listener
    // resize the crop view to the video view whenever the video view size changes
    videoView.addOnLayoutChangeListener(object : OnLayoutChangeListener {
      override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Reacts only to size changes. A move that keeps the same size leaves the crop view alone.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
          LogUtil.debug("CropTextureVideoView", "VideoView layout changed: video_width = ${videoView.width} video_height = ${videoView.height}")
          // Deferred with post so the crop view's layout params are not changed inside the current
          // layout pass.
          post {
            val newLp = LayoutParams(videoView.width + handleSize * 2, videoView.height + handleSize * 2)
            newLp.addRule(RelativeLayout.CENTER_IN_PARENT)
            mCropView.layoutParams = newLp
            // Passes the view size, then an offset of one quarter and a size of one half. For
            // example, an 800x600 video view gives 200, 150, 400, 300.
            mCropView.setFrame(videoView.width, videoView.height, videoView.width / 4.0f, videoView.height / 4.0f, videoView.width / 2.0f, videoView.height / 2.0f)
            LogUtil.debug("CropTextureVideoView", "cropView widthxheight: ${mCropView.width}:${mCropView.height}")
          }
        }
      }
    })

  }

  private fun initCropView(attributeSet: AttributeSet?) {
    LogUtil.debug("CropTextureVideoView", "initCropView: video_width = ${videoView.width} video_height = ${videoView.height}")
    val ta = context.obtainStyledAttributes(attributeSet, R.styleable.CropTextureVideoView, 0, 0)
    // Read from the showHandleOnTouch attribute, defaulting to true when the attribute is absent.
    val hideWhenUntouched = ta.getBoolean(R.styleable.CropTextureVideoView_showHandleOnTouch, true)
    handleSize = ta.getDimensionPixelOffset(R.styleable.CropTextureVideoView_handleSize, context.resources.getDimensionPixelOffset(R.dimen.crop_handle_size))
    val handlePadding = ta.getDimensionPixelOffset(R.styleable.CropTextureVideoView_touchPadding, context.resources.getDimensionPixelOffset(R.dimen.crop_handle_padding))
    val handleColor = ta.getColor(R.styleable.CropTextureVideoView_handleColor, context.resources.getColor(R.color.handle_color))
    // Recycled only after every attribute has been read, since the TypedArray must not be used
    // afterwards.
    ta.recycle()

    mCropView = CropView(context, videoView.width, videoView.height, videoView.width / 4.0f, videoView.height / 4.0f, videoView.width / 2.0f, videoView.height / 2.0f, handleSize, handlePadding, hideWhenUntouched, handleColor)
    // Width and height are the video size plus two handles, which is only 2 * handleSize before
    // layout.
    val lp = LayoutParams(videoView.width + handleSize * 2, videoView.height + handleSize * 2)
    lp.addRule(RelativeLayout.CENTER_IN_PARENT)
    addView(mCropView, lp)
  }

  override fun setDataSource(path: String) {
    videoView.setDataSource(path)
  }

  override fun prepare(reload: Boolean) {
    videoView.prepare(reload)
  }

  /**
   * Returns the crop view's values unscaled. The getters below convert them to video pixels.
   */
  fun getCropParam(): CropParam = mCropView.getCropParam()

  fun setCropParam(cropParam: CropParam) {
    mCropView.setCropParam(cropParam)
  }

  /**
   * CropView.getCropParam() already gives fractions of the frame; this and the three below divide
   * that fraction by the view size and scale it to the video size. E.g. cropX 0.25 in an 800-wide
   * view of a 1920-wide video gives 0.25 / 800 * 1920 = 0.6, truncated to 0. Returns 0 before
   * layout.
   */
  fun getCropX(): Int = if (videoView.width != 0) ((mCropView.getCropParam().cropX / videoView.width) * videoView.videoWidth).toInt() else 0

  fun getCropY(): Int = if (videoView.height != 0) ((mCropView.getCropParam().cropY / videoView.height) * videoView.videoHeight).toInt() else 0

  fun getCropWidth(): Int = if (videoView.width != 0) ((mCropView.getCropParam().cropWidth / videoView.width) * videoView.videoWidth).toInt() else 0

  /**
   * videoWidth and videoHeight stay 0 until the player reports a size, so these getters also
   * return 0 until then.
   */
  fun getCropHeight(): Int = if (videoView.height != 0) ((mCropView.getCropParam().cropHeight / videoView.height) * videoView.videoHeight).toInt() else 0

}
