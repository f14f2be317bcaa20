/*
 * Drives a step-by-step caption editor for a GIF template: loadTemplate splits the template's
 * placeholder string on "%" and keeps one text slot per piece, next and previous move between
 * slots while saving what the view holds, and the final next triggers an export. Before exporting,
 * the typed texts and the view's text style are written into the template's subtitle content, and
 * a hash of them names the output file. If the repository reports that file as already produced
 * and it exists, that file is reused; otherwise EmojiEditor renders a fresh temporary GIF.
 */
package com.evnenix.android.iemoji.module.edittemplate

import android.annotation.SuppressLint
import android.text.TextUtils
import com.evnenix.android.iemoji.common.repository.WorkInfoRepository
import com.evnenix.android.iemoji.core.EmojiEditor
import com.evnenix.android.iemoji.core.FFmpegCallBack
import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.data.subtitle.SubtitleStyles
import com.evnenix.android.iemoji.util.md5
import com.evnenix.android.iemoji.util.ColorUtil
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.PathUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Edit Template Presenter
 *
 */

class EditPresenter(private val view: EditContract.EditView) : EditContract.EditPresenter {

    /**
     * Set only by loadTemplate, so that must run before next, previous or any export.
     */
    lateinit private var template: Template
    private var feed : Boolean = false

    /**
     * Zero-based index of the placeholder being edited.
     */
    private var currentIndex = 0
    private var placeHolderCount = 0

    /**
     * Hint texts, also used as the fallback caption for any slot left empty.
     */
    private var placeHolders: List<String>? = null
    /**
     * Typed text per placeholder, filled with empty strings when a template loads.
     */
    private var subtitleTexts: Array<String>? = null

    override fun loadTemplate(template: Template, feed: Boolean) {
        this.template = template
        this.feed = feed
        val localGif = template.localGif
        if (null != localGif) {
            view.loadGifFile(localGif)
        } else {
            view.loadGifUrl(template.gifUrl!!)
        }

        // split always yields at least one piece, so any non-null placeholder string sets up
        // editing; "a%b%c" gives three slots.
        template.protocol?.placeHolders?.split("%")?.let {
            if (it.isNotEmpty()) {
                placeHolders = it
                placeHolderCount = it.size

                view.updateWordCount(1, it.size)
                view.setHint(it[0])

                currentIndex = 0
                subtitleTexts = Array(it.size) { "" }
            }
        }
    }

    override fun restart() {
        // Hides the back control only while the first placeholder is shown.
        if (currentIndex == 0) {
            view.setPreviousVisible(false)
        }
    }

    override fun next() {
        ++currentIndex
        if (currentIndex <= placeHolderCount) {
            view.setPreviousVisible(true)

            // Saves the text just typed into the slot being left before moving on.
            subtitleTexts!![currentIndex - 1] = view.editTextContent

            if (currentIndex < placeHolderCount) {
                view.updateWordCount(currentIndex + 1, placeHolderCount)
                view.setHint(placeHolders!![currentIndex])

                view.setEditText(subtitleTexts!![currentIndex])
            } else {
                LogUtil.debug(TAG, template.toString())

                --currentIndex

                exportGif()
            }
        }
    }

    override fun previous() {
        // Allowed only from the second placeholder up to the last one.
        if (1 <= currentIndex && placeHolderCount - 1 >= currentIndex) {
            --currentIndex
            // Saves the text of the slot being left, at its old index.
            subtitleTexts!![currentIndex + 1] = view.editTextContent

            view.updateWordCount(currentIndex + 1, placeHolderCount)
            view.setHint(placeHolders!![currentIndex])
            view.setEditText(subtitleTexts!![currentIndex])

            if (currentIndex == 0) {
                view.setPreviousVisible(false)
            }
        }
    }

    /**
     * Writes each slot's text, or its placeholder when empty, into the matching dialog event. It
     * also overwrites the first style with the view's size, colour and shadow, then returns all
     * the texts joined.
     */
    private fun buildSubtitles(): String {
        val subtitlesContent = template.subtitlesContent!!
        val stringBuilder = StringBuilder()
        subtitleTexts!!.indices.forEach {
            val event = subtitlesContent.getDialogEvent(it)

            if (!TextUtils.isEmpty(subtitleTexts!![it])) {
                event?.text = subtitleTexts!![it]
            } else {
                event?.text = placeHolders!![it]
            }

            stringBuilder.append(event?.text)
        }

        val style = subtitlesContent.styles[0]
        style.fontSize = view.getTextSize()
        style.primaryColour = ColorUtil.colorToHex(view.getTextColor())
        style.outline = if (view.isShadowEnabled()) SubtitleStyles.DEFAULT_OUTLINE else 0f
        style.shadow = if (view.isShadowEnabled()) SubtitleStyles.DEFAULT_SHADOW else 0f

        return stringBuilder.toString()
    }

    /**
     * buildSubtitles runs here first, so the template handed to exportTemplate carries the updated
     * events and style.
     */
    @SuppressLint("CheckResult")
    private fun exportGif() {

        // The same texts and style always give the same hash, and so the same output name.
        val hash = (buildSubtitles() + ColorUtil.colorToHex(view.getTextColor())
                + view.getTextSize() + view.isShadowEnabled()).md5()

        val output = File(PathUtil.getPicturePath(buildOutputName(hash)))

        WorkInfoRepository
                .getInstance()
                .hasWork(output.path)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    // Reuses a prior result only when the repository knows the path and the file
                    // is still on disk.
                    if (it!! && output.exists()) {
                        view.setHasSaved(true)
                        view.navigateToSuccess(output.path, hash)
                    } else {
                        val outPath = PathUtil.getTemplatePath("${view.templateId}_tmp.gif")
                        val watermark = view.readWatermarkFlag()

                        // The third argument is true only for a template not from the feed whose
                        // watermark flag is set.
                        EmojiEditor.instance.exportTemplate(template, outPath, !feed && watermark, object : FFmpegCallBack {
                            override fun onSuccess() {
                                view.setHasSaved(false)
                                view.navigateToSuccess(outPath, hash)
                            }

                            override fun onProgress(progress: Float) {
                                LogUtil.debug(TAG, "progress: $progress")
                                view.setLoadingProgress(progress)
                            }

                            override fun onStart() {
                                view.setLoadingProgress(0f)
                            }
                        })
                    }
                })
    }

    /**
     * For example, title "cat" and hash "ab12" give "cat-ab12.gif".
     */
    private fun buildOutputName(hash: String) = StringBuilder().append(template.title)
            .append('-').append(hash).append(".gif").toString()

    companion object {
        val TAG: String = "EditPresenter"
    }
}
