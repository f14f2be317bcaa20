/*
 * Wraps a TemplateProtocol with local state for downloaded files and parsed subtitles. The
 * constructor copies the protocol's id, title, image and gif URLs and placeholders, and stamps
 * updateTime with the current time. initFile runs TemplateFileLoader's download on the io
 * scheduler and delivers its Float values on the Android main thread. initSubtitlesContent needs
 * video and assFile set and present on disk; it then decrypts the ASS file through FFmpeg and
 * parses the text into subtitlesContent.
 */
package com.evnenix.android.iemoji.data

import android.annotation.SuppressLint
import com.evnenix.android.iemoji.common.network.TemplateFileLoader
import com.evnenix.android.iemoji.core.FFmpeg
import com.evnenix.android.iemoji.core.subtitle.SubtitlesContent2
import com.evnenix.android.iemoji.data.subtitle.SubtitlesContent
import com.evnenix.android.iemoji.util.LogUtil
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.Serializable

/**
 * With no protocol, every copied field stays null and only updateTime is set.
 */
class Template(protocol: TemplateProtocol? = null) : Serializable {

  var templateId: String? = null
  var title: String? = null
  var imageUrl: String? = null
  var gifUrl: String? = null
  var video: File? = null
  var subtitlesContent: SubtitlesContent2? = null
  var localImage: File? = null
  var localGif: File? = null
  var assFile: File? = null
  var protocol: TemplateProtocol? = null
  var placeholders: String? = null
  var updateTime: Long

  init {
    this.protocol = protocol
    this.templateId = protocol?.templateId
    this.title = protocol?.title
    this.imageUrl = protocol?.imageUrl
    this.gifUrl = protocol?.gifUrl
    this.placeholders = protocol?.placeHolders
    // Set at construction only, not when files load or subtitles are parsed.
    this.updateTime = System.currentTimeMillis()

  }

  override fun toString(): String {
    return "$templateId\n" +
        "$title\n" +
        "$imageUrl\n" +
        "$gifUrl\n" +
        "$placeholders\n" +
        "${video?.absolutePath}\n" +
        "${assFile?.absolutePath}"
  }

  companion object {
    val TAG = "Template"
  }

  fun initFile(): Flowable<Float> {
    return TemplateFileLoader.downloadTemplate(this)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
  }

  @SuppressLint("CheckResult") fun initSubtitlesContent(): Completable {
    // Returns an error Completable before assFile!! could throw on missing files.
    if (!isFileInited()) {
      return Completable.error(Throwable("file not inited"))
    }

    return Completable
        .create { emitter ->
          val decryptedAss = FFmpeg.instance.decryptFile(assFile!!.absolutePath)
          LogUtil.debug(TAG, decryptedAss)
          // The result is only stored in this field, so read subtitlesContent after the
          // Completable completes.
          subtitlesContent = SubtitlesContent.buildWithAssString(decryptedAss)
          emitter.onComplete()
        }
        .subscribeOn(Schedulers.io())
  }

  fun isFileInited(): Boolean {
    // Both files must be non-null and exist on disk; deleting either one makes this false again.
    return video != null && assFile != null && video!!.exists() && assFile!!.exists()
  }

}
