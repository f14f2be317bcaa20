/*
 * Shows the GIF produced by editing and lets the user share it, save a copy to the pictures
 * folder, or export it as a new custom template before moving on to the library. initViews reads
 * the intent extras into fields first, and everything else relies on them. loadGif holds back the
 * shared-element enter transition until Glide either delivers the GIF or fails. The hasSaved and
 * hasAdded flags decide what the save, add, finish and back actions do, and updateButtonStates
 * greys out the buttons whose action is finished. Saving and template export run as RxJava chains
 * whose results come back on the main thread, and onDestroy deletes the temporary files in the
 * background.
 */
package com.evnenix.android.iemoji.module.preview

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.app.ActivityOptionsCompat
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.common.glide.GlideApp
import com.evnenix.android.iemoji.common.repository.CustomTemplateRepository
import com.evnenix.android.iemoji.common.repository.WorkInfoRepository
import com.evnenix.android.iemoji.core.FFmpeg
import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.data.WorkInfo
import com.evnenix.android.iemoji.module.base.BaseActivity
import com.evnenix.android.iemoji.module.library.LibraryActivity
import com.evnenix.android.iemoji.util.FileUtil
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.PathUtil
import com.evnenix.android.iemoji.util.ShareUtil
import com.evnenix.android.iemoji.widget.NewTemplateDialog

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_edit_success.*

import okio.Okio
import com.tbruyelle.rxpermissions2.RxPermissions

/**
 * The per-screen state comes from the launching intent; hasSaved and hasAdded only ever change
 * from false to true, after a successful save or template export.
 */
class EditSuccessActivity : BaseActivity() {
    /**
     * Local file path, used by Glide, by the file copies and by the cleanup in onDestroy.
     */
    private var tmpGifUrl: String? = null
    private var template: Template? = null
    /**
     * Enables the add-template flow, and together with hasAdded decides whether onDestroy deletes
     * the template's local image.
     */
    private var isNewTemplate = false
    private var hasSaved = false
    private var isTemporary = false
    private var hasAdded = false
    /**
     * Read only by buildGifFileName.
     */
    private var hash: String? = null
    /**
     * Both flags default to true, so the buttons stay visible when the extras are absent.
     */
    private var showContinueEdit = true
    private var showFinish = true
    private var tag = "EditSuccessActivity"
    override fun getLayoutId(): Int {
        return R.layout.activity_edit_success
    }

    /**
     * The extras must be read before loadGif, because loadGif uses tmpGifUrl.
     */
    override fun initViews() {
        window?.setBackgroundDrawableResource(R.color.photo_pick_transparent)
        tmpGifUrl = intent?.getStringExtra("tmp_gif_url")
        // The cast throws ClassCastException if the extra is a Serializable of another type.
        intent?.getSerializableExtra("template")?.let { template = it as Template }
        isNewTemplate = intent?.getBooleanExtra("is_new_template", false) ?: false
        hash = intent?.getStringExtra("hash")
        hasSaved = intent.getBooleanExtra("has_saved", false)
        isTemporary = intent.getBooleanExtra("is_temporary", false)
        showContinueEdit = intent.getBooleanExtra("show_continue_edit", true)
        showFinish = intent.getBooleanExtra("show_finish", true)
        back_continue_edit.visibility = if (showContinueEdit) View.VISIBLE else View.GONE
        finish.visibility = if (showFinish)  View.VISIBLE else View.GONE
        loadGif()
        updateButtonStates()
    }

    /**
     * The enter transition is postponed so the shared-element animation waits for the image; both
     * callbacks restart it, so it cannot stay stuck after a failed load.
     */
    private fun loadGif() {
        postponeEnterTransition()
        // Because the memory cache is skipped, every call decodes the file again, including the
        // reload from onRestart.
        GlideApp.with(this)
                .asGif()
                .load(tmpGifUrl)
                .skipMemoryCache(true)
                .into(object : SimpleTarget<GifDrawable>() {
                    override fun onResourceReady(resource: GifDrawable, glideAnimation: Transition<in GifDrawable>?) {
                        gif_show_view.setImageDrawable(resource)
                        // A GifDrawable does not animate until start is called.
                        resource.start()
                        startPostponedEnterTransition()
                    }

                    override fun onLoadFailed(drawable: Drawable?) {
                        super.onLoadFailed(drawable)
                        // Shows whatever drawable Glide passes on failure, which may be null and
                        // so clear the view.
                        gif_show_view.setImageDrawable(drawable)
                        startPostponedEnterTransition()
                    }
                })
    }

    override fun loadData() {
        back_to_edit.setOnClickListener { onBackPressed() }
        btn_share.setOnClickListener {
            ShareUtil.shareFile(this, tmpGifUrl)
        }
        btn_save.setOnClickListener {
            // The null check only guards the click: with no path, the tap does nothing.
            if (getFileName(tmpGifUrl) != null) {
                /*
		                 * 保存
                 */
                // ask for the storage permission before writing the gif
                RxPermissions(this)
                        .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe { granted ->
                            if (granted) {
                                // The write runs only after the permission is granted; a denial
                                // shows a toast instead.
                                saveGif()
                            } else {
                                showToast(getString(R.string.request_permission_fail))
                            }
                        }
            }

        }
        // Passing false keeps the user on this screen after a successful export.
        btn_add.setOnClickListener { showConfirmDialog(false) }
        gif_show_view.setOnClickListener {
            /*
            点击GIF 查看大图
             */
            val intent = Intent(this@EditSuccessActivity, GifPreviewActivity::class.java)
            intent.putExtra(GifPreviewActivity.KEY_GIF_URL, tmpGifUrl)
            // The name "myGif" pairs gif_show_view with the matching view in the next activity for
            // the scene transition.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@EditSuccessActivity, gif_show_view, "myGif")
            startActivity(intent, options.toBundle())
        }
        // Once a template has been added, finish goes straight to the library; otherwise the
        // dialog opens the library after a successful export. When isNewTemplate is false,
        // showConfirmDialog returns at once, so the tap has no visible effect.
        finish.setOnClickListener {
            if (hasAdded)
                openLibrary()
            else
                showConfirmDialog(true)
        }
    }

    /**
     * Finishing here keeps back navigation from the library from returning to this screen.
     */
    private fun openLibrary() {
        startActivity(Intent(this@EditSuccessActivity, LibraryActivity::class.java))
        finish()
    }

    /**
     * Reloads the GIF when the activity comes back, for example from GifPreviewActivity.
     */
    override fun onRestart() {
        super.onRestart()
        loadGif()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The cleanup runs on an io thread after the activity is gone, and only for new or
        // temporary results.
        if (isNewTemplate || isTemporary)
            Single.create<Any> {
                val file = File(tmpGifUrl)
                if (file.exists()) {
                    file.delete()
                }
                // After a successful export, localImage points to the exported copy, so it is
                // deleted only while nothing has been added.
                if (!hasAdded && isNewTemplate) {
                    template?.localImage?.delete()
                }
            }.subscribeOn(Schedulers.io()).subscribe()
    }

    /**
     * Returns the text from the last slash on, e.g. "/a/b/x.gif" gives "/x.gif"; the caller only
     * checks it for null.
     */
    private fun getFileName(resource: String?): String? {
        return resource?.substring(resource.lastIndexOf("/"))
    }

    @SuppressLint("CheckResult")
    private fun saveGif() {
        // A second save only shows a toast and does not copy the file again.
        if (hasSaved) {
            LogUtil.debug(tag,"download success.")
            Toast.makeText(this,getText(R.string.you_have_saved),Toast.LENGTH_SHORT).show()
        } else {
            Single.create<File> {
                val origin = File(tmpGifUrl)
                // The target name comes from buildGifFileName inside the pictures path.
                val saveFile = File(PathUtil.getPicturePath(buildGifFileName()))
                if (saveFile.exists()) {
                    it.onSuccess(saveFile)
                }
                // Creates any missing parent folders before the sink is opened.
                if (!saveFile.parentFile.exists()){
                    saveFile.parentFile.mkdirs()
                }
                val bis = Okio.buffer(Okio.source(origin))
                val bos = Okio.buffer(Okio.sink(saveFile))
                try {
                    //该方法在复制文件时候很好用，只要输入流读到的内容大于0 ，就往输出流写
                    if (bos.writeAll(bis) > 0) {
                        bos.flush()
                        template?.let {
                            // The !! throws if the template has no id, which fails the save.
                            val templateId = it.templateId!!
                            val imageUrl = it.imageUrl
                            val path = saveFile.absolutePath
                            val title = it.title
                            val workInfo = WorkInfo(templateId, imageUrl, path, title)
                            // The work record is added without waiting for its result.
                            WorkInfoRepository.getInstance().addWork(workInfo).subscribe()
                        }
                        it.onSuccess(saveFile)
                    } else {
                        it.onError(IOException())
                    }
                } finally {
                    // The finally block closes both streams even when the copy throws.
                    bos.close()
                    bis.close()
                }
            }.map {
                // Asks the media scanner to index the new file so it shows up in the gallery.
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(it)))
                it
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe({
                        val message = getString(R.string.save_success) + it.absolutePath
                        LogUtil.debug(tag,getString(R.string.save_successful))
                        Toast.makeText(this,message,Toast.LENGTH_SHORT).show()
                        // Setting the flag before updateButtonStates greys out the save button.
                        hasSaved = true
                        updateButtonStates()
                    }, {
                        LogUtil.debug(tag,getString(R.string.save_failed))
                        Toast.makeText(this,getString(R.string.save_fail),Toast.LENGTH_SHORT).show()
                    })
        }
    }

    @SuppressLint("CheckResult")
    private fun showConfirmDialog(openLibrary: Boolean) {
        // Only new templates can be added; for others the call does nothing.
        if(!isNewTemplate)
            return
        if (!hasAdded) {
            val dialog = NewTemplateDialog(this)
            dialog.confirmClickListener = View.OnClickListener {
                template?.let {
                    dialog.findViewById<EditText>(R.id.edit_text).apply {
                        it.title = text.toString()
                        // The id joins the typed title and the current time, e.g. "cat" at
                        // 1500000000000 gives "cat_1500000000000"; the protocol receives the same
                        // title and id.
                        it.templateId = "${it.title}_${System.currentTimeMillis()}"
                        it.protocol?.title = it.title
                        it.protocol?.templateId=it.templateId
                    }
                }
                /*
		                 * 保存模板
                 */
                saveTemplate(openLibrary)
            }
            dialog.show()
        }else{
            Toast.makeText(this,getText(R.string.you_have_saved),Toast.LENGTH_SHORT).show()
        }
    }
    @SuppressLint("CheckResult")
    private fun saveTemplate(openLibrary: Boolean) {
        // The chain depends on the templateId set by the dialog. Each step copies one asset and
        // stores the new File back into template before the next step, which may read it.
        val exportPreviewFile = File(PathUtil.getTemplatePath("${template?.templateId}_preview.gif"))
        FileUtil.copyFileAsync(File(tmpGifUrl), exportPreviewFile)
                .flatMap {
                    template?.localGif =it
                    // The !! operators throw inside the chain, and the error handler reports the
                    // failure.
                    val newVideoFile = File(PathUtil.getTemplateFilePath(template?.protocol!!))
                    FileUtil.copyFileAsync(template?.video!!, newVideoFile)
                }
                .flatMap {
                    template?.video = it
                    val newImageFile = File(PathUtil.getTemplatePath("${template?.templateId}_image.png"))
                    FileUtil.copyFileAsync(template?.localImage!!, newImageFile)
                }
                .flatMap {
                    // The original image is deleted once its copy exists, and the template now
                    // points to the copy.
                    template?.localImage!!.delete()
                    template?.localImage = it
                    // Writes the subtitle text to a temporary file, encrypts it with FFmpeg into
                    // the final subtitle path, then deletes the temporary file.
                    Single.create<File> {
                        val templateFile = File(PathUtil.getTemplatePath("${template?.templateId}_tmp.ass"))
                        val assFile = File(PathUtil.getAssFilePath(template?.protocol!!))
                        FileUtil.writeString(template?.subtitlesContent?.generateTemplateString()!!, templateFile)
                        FFmpeg.instance.encryptFile(templateFile.absolutePath, assFile.absolutePath)
                        templateFile.delete()
                        it.onSuccess(assFile)
                    }
                }
                .flatMap {
                    template?.assFile = it
                    // Turns the completion of addTemplate into a Single so the chain ends with one
                    // success value.
                    Single.create<Unit> {
                        CustomTemplateRepository.getInstance()
                                .addTemplate(template!!)
                                .subscribe { it.onSuccess(Unit) }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // On the main thread: marks the template as added, greys out the add button
                    // and, when asked, opens the library.
                    hasAdded = true
                    updateButtonStates()
                    Toast.makeText(this,getString(R.string.save_template_success),Toast.LENGTH_SHORT).show()
                    if (openLibrary)
                        openLibrary()
                }, {
                    LogUtil.errorWithThrowable(tag,"template save fail",it)
                    Toast.makeText(this,getString(R.string.save_fail),Toast.LENGTH_SHORT).show()
                })
    }

    /**
     * For example, title "cat" and hash "ab12" give "cat-ab12.gif"; a null part is written as
     * "null" by the string concatenation.
     */
    private fun buildGifFileName(): String {
        return template?.title + "-" + hash + ".gif"
    }


    /**
     * Only disables buttons; nothing re-enables them, which matches flags that never go back to
     * false.
     */
    private fun updateButtonStates() {
        if (hasSaved) {
            btn_save.setBackgroundResource(R.drawable.ic_circle_disable)
            btn_save.setColorFilter(resources.getColor(R.color.circle_disable))
            tv_save.setTextColor(resources.getColor(R.color.circle_disable))
        }
        // The add button is also greyed out when the result is not a new template, since it does
        // nothing then.
        if (hasAdded || !isNewTemplate) {
            btn_add.setBackgroundResource(R.drawable.ic_circle_disable)
            btn_add.setColorFilter(resources.getColor(R.color.circle_disable))
            tv_add.setTextColor(resources.getColor(R.color.circle_disable))

        }
    }

    override fun onBackPressed() {
        if (hasAdded) {
            // After an export, the whole task stack of this affinity is closed instead of
            // returning to the editor.
            finishAffinity()
        } else {
            // Runs the reverse shared-element transition, then the default back handling.
            supportFinishAfterTransition()
            super.onBackPressed()
        }
    }
}
