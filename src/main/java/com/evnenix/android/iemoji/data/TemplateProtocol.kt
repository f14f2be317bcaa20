/*
 * Gson-mapped template description: JSON keys such as template, image_url and video_url fill the
 * seven nullable string fields. Equality and hashing cover all seven fields, so instances with the
 * same content match as set members or map keys.
 */
package com.evnenix.android.iemoji.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class TemplateProtocol : Serializable {

  /**
   * The JSON key is "template", not "templateId".
   */
  @SerializedName("template")
  var templateId: String? = null
  var title: String? = null
  @SerializedName("image_url")
  var imageUrl: String? = null
  @SerializedName("gif_url")
  var gifUrl: String? = null
  @SerializedName("video_url")
  var videoUrl: String? = null
  @SerializedName("subtitles_url")
  var subtitlesUrl: String? = null
  @SerializedName("placeholders")
  var placeHolders: String? = null

  // equal when all fields match
  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    }
    if (other !is TemplateProtocol) {
      return false
    }
    // Kotlin == on String? treats two nulls as equal, which agrees with hashCode mapping null to
    // 0.
    return templateId == other.templateId && title == other.title && imageUrl == other.imageUrl &&
        gifUrl == other.gifUrl && videoUrl == other.videoUrl && subtitlesUrl == other.subtitlesUrl &&
        placeHolders == other.placeHolders
  }

  /**
   * A null field counts as 0. The first step is 31 * 17 = 527 plus the templateId hash, and each
   * later field folds in as 31 * previous + its hash.
   */
  override fun hashCode(): Int {
    return (31 * 17 + (templateId?.hashCode() ?: 0))
        .let { 31 * it + (title?.hashCode() ?: 0) }
        .let { 31 * it + (imageUrl?.hashCode() ?: 0) }
        .let { 31 * it + (gifUrl?.hashCode() ?: 0) }
        .let { 31 * it + (videoUrl?.hashCode() ?: 0) }
        .let { 31 * it + (subtitlesUrl?.hashCode() ?: 0) }
        .let { 31 * it + (placeHolders?.hashCode() ?: 0) }
  }

  override fun toString(): String {
    // Requires templateId to be set; the !! throws when it is null.
    return templateId!!
  }
}
