/*
 * Places a bold, black-stroked text view over the video, centred horizontally and aligned to the
 * bottom of the video texture, to preview the current subtitle. One mutable Style holds font size,
 * colour and border. applyStyle scales that font size from referenceHeight to the video view's
 * real height, with a 12sp floor. The presenter reads durationPair and style when handling clicks
 * and building the export.
 */
package com.evnenix.android.iemoji.module.newtemplate

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.data.editor.DurationPair
import com.evnenix.android.iemoji.data.subtitle.SubtitleStyles
import com.evnenix.android.iemoji.util.ColorUtil
import com.evnenix.android.iemoji.util.DrawUtil
import com.evnenix.android.iemoji.widget.StrokedTextView

@Suppress("MemberVisibilityCanBe")
class SubtitlePreviewController(
    private val container: RelativeLayout
) {

  var durationPair: DurationPair? = null
    private set
  /**
   * The video view is assumed to be the container's first child; its height is the basis for text
   * scaling.
   */
  private val videoView: View = container.getChildAt(0)
  /**
   * 12sp converted to pixels, used as the floor for the scaled text size.
   */
  private val minTextSize = DrawUtil.spToPx(container.context, 12).toFloat()
  var referenceHeight: Int = 0
  private val styles = SubtitleStyles()
  val style = SubtitleStyles.Style()
  private val subtitleView: StrokedTextView
  private val layoutParams: RelativeLayout.LayoutParams
  var referenceWidth: Int = 0

  init {
    subtitleView = StrokedTextView(container.context).apply {
      strokeColor = Color.BLACK
      typeface = Typeface.DEFAULT_BOLD
      setStrokeSize(0, 2f)
    }

    // updateStyle edits this style object; the presenter's export takes a copy of it.
    styles.styles.add(style)
    layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT)
        .apply {
          addRule(RelativeLayout.CENTER_HORIZONTAL)
          addRule(RelativeLayout.ALIGN_BOTTOM, R.id.editor_video_texture)
          bottomMargin = 1
        }
    container.addView(subtitleView, layoutParams)
  }

  fun setTextOnClickListener(listener: View.OnClickListener) {
    subtitleView.setOnClickListener(listener)
  }

  /**
   * Reapplies the style before showing the text, so the size follows the current video height. A
   * null pair shows empty text and leaves the view visible.
   */
  fun setDurationPair(durationPair: DurationPair?) {
    refresh()
    this.durationPair = durationPair
    setText(this.durationPair?.subtitleText)
  }

  fun showDurationPair(durationPair: DurationPair) {
    refresh()
    this.durationPair = durationPair
    setText(this.durationPair?.subtitleText)
  }

  /**
   * shadow maps to borderStyle 1, otherwise 0. The colour is stored as a hex string and converted
   * back to a colour in applyStyle.
   */
  fun updateStyle(fontSize: Int, color: Int, shadow: Boolean) {
    style.apply {
      borderStyle = if (shadow) 1 else 0
      this.fontSize = fontSize
      primaryColour = ColorUtil.colorToHex(color)
    }
    applyStyle(style)
  }

  fun refresh() {
    applyStyle(style)
  }

  private fun applyStyle(style: SubtitleStyles.Style) {
    // Maps the style's font size from referenceHeight to view height. For example, 24 / 480 * 1080
    // gives 54 px. referenceHeight must be non-zero before any style is applied.
    val textSize = (1.0f * style.fontSize / referenceHeight * videoView.height)
    subtitleView.run {
      // Any computed size below the floor is raised to it, so subtitles stay readable on small
      // previews.
      setTextSize(TypedValue.COMPLEX_UNIT_PX, if (textSize < minTextSize) {
        minTextSize
      } else {
        textSize
      })
      setTextColor(ColorUtil.hexToColor(style.primaryColour))
      invalidate()
    }
  }

  /**
   * Always makes the view visible, even for null text; hide is the only way to make it invisible.
   */
  fun setText(text: String?) {
    subtitleView.text = text
    subtitleView.visibility = View.VISIBLE
  }

  fun hide() {
    subtitleView.visibility = View.INVISIBLE
  }
}
