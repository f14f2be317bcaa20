/*
 * Hosts the template caption editor, where the user types text over a template GIF, steps between
 * entries and picks color, size and shadow in a bottom sheet. The presenter is created in onCreate
 * and driven from initViews. It reads the current text, size, color, shadow flag and template ID
 * back through the view getters. It answers with calls that load the GIF, set the hint or text,
 * update word counts and finally open EditSuccessActivity with the rendered GIF.
 */
package com.evnenix.android.iemoji.module.edittemplate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.common.config.ConfigManager
import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.module.base.BaseActivity
import com.evnenix.android.iemoji.module.preview.EditSuccessActivity
import com.evnenix.android.iemoji.widget.AutoSizeEditText
import com.evnenix.android.iemoji.widget.RoundRectImageView
import com.evnenix.android.iemoji.widget.TextStyleDialog
import java.io.File

class EditActivity : BaseActivity(), EditContract.EditView {

    private lateinit var mPresenter: EditContract.EditPresenter
    private lateinit var template: Template
    /**
     * Starts from the default_template_text_size resource and after that changes only through the
     * bottom sheet's size callback.
     */
    private var textSize = 0
    private var textColor: Int = 0
    /**
     * Set by the presenter and forwarded to the success screen both as has_saved and, inverted, as
     * is_temporary.
     */
    private var hasSaved = false
    private var isFeed = false
    private lateinit var bottomSheet: TextStyleDialog
    private var shadowEnabled = true

    override fun initViews() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // The caller must pass a Template in the "template" extra, since the cast does not accept
        // null.
        template = intent?.getSerializableExtra("template") as Template
        isFeed = intent?.getBooleanExtra("feed", false) ?: false
        textSize = resources.getInteger(R.integer.default_template_text_size)
        // Taken from the edit text's current color, so the value reported to the presenter matches
        // what is shown until the user picks another.
        textColor = findViewById<AutoSizeEditText>(R.id.edit_text).currentTextColor
        initKeyboardListener()
        initBottomSheet()
        mPresenter.loadTemplate(template, isFeed)
        findViewById<ScrollView>(R.id.scroll_view).isVerticalScrollBarEnabled = false
    }

    override fun loadData() {
        findViewById<ImageView>(R.id.next).setOnClickListener { mPresenter.next() }
        findViewById<ImageView>(R.id.previous).setOnClickListener { mPresenter.previous() }
        findViewById<ImageView>(R.id.setting).setOnClickListener {
            // The sheet is synced to the current size every time before it is shown, and show is
            // skipped if the sheet is already open.
            bottomSheet.setFontSize(textSize)
            bottomSheet.window.setBackgroundDrawableResource(R.color.photo_pick_transparent)
            if (!bottomSheet.isShowing) {
                bottomSheet.show()
            }
        }
        findViewById<FrameLayout>(R.id.back_to_pre).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Created before super.onCreate so it already exists if the base class runs initViews
        // during its own onCreate, since initViews calls loadTemplate on it.
        mPresenter = EditPresenter(this)
        super.onCreate(savedInstanceState)
    }

    override fun onRestart() {
        super.onRestart()
        mPresenter.restart()
    }

    override fun getLayoutId(): Int = R.layout.activity_edit

    override fun isShadowEnabled(): Boolean {
        return shadowEnabled
    }

    override fun getTextSize(): Int {
        return textSize
    }

    override fun getTextColor(): Int {
        return textColor
    }

    override fun setEditText(text: String) {
        findViewById<AutoSizeEditText>(R.id.edit_text).setText(text)
        // Places the cursor after the inserted text.
        findViewById<AutoSizeEditText>(R.id.edit_text).setSelection(text.length)
    }

    override fun navigateToSuccess(gifFile: String, subtitleHash: String) {
        // Posted to the UI thread so the presenter may call this from a background thread.
        runOnUiThread {
            setLoadingProgress(1f)
            val intent = Intent(this@EditActivity, EditSuccessActivity::class.java)
            intent.putExtra("tmp_gif_url", gifFile)
            intent.putExtra("template", template)
            intent.putExtra("hash", subtitleHash)
            intent.putExtra("has_saved", hasSaved)
            intent.putExtra("is_temporary", !hasSaved)
            intent.putExtra("show_finish", false)
            startActivity(intent)
        }
    }

    private fun initKeyboardListener() {
        //底部弹出键盘时下移到底部
        findViewById<LinearLayout>(R.id.edit_activity_root).viewTreeObserver.addOnGlobalLayoutListener {
            // The gap between the root view and this layout grows when the soft keyboard shrinks
            // the window; for example, a 2000 px root with a 1400 px layout gives 600, above the
            // 500 threshold, so the form scrolls to the bottom.
            val heightDiff = findViewById<LinearLayout>(R.id.edit_activity_root).rootView.height -
                    findViewById<LinearLayout>(R.id.edit_activity_root).height
            if (heightDiff > findViewById<LinearLayout>(R.id.edit_activity_root).rootView.height / 4) {
                findViewById<ScrollView>(R.id.scroll_view).fullScroll(View.FOCUS_DOWN)
            }
        }
        // 消费滚动区域的所有触摸事件
        findViewById<ScrollView>(R.id.scroll_view).setOnTouchListener { _, _ -> true }
    }

    private fun initBottomSheet() {
        bottomSheet = TextStyleDialog(this)
        bottomSheet.create()
        // Color changes apply to the edit text at once, while size and shadow are only stored for
        // the presenter to read.
        bottomSheet.setOnSelectedColorChange {
            textColor = it
            findViewById<AutoSizeEditText>(R.id.edit_text).setTextColor(textColor)
        }
        bottomSheet.setOnSizeChange {
            textSize = it
        }
        bottomSheet.setOnAddShadowChange {
            shadowEnabled = it
        }
    }

    override fun setPreviousVisible(visible: Boolean) {
        if (visible) showViews(findViewById<ImageView>(R.id.previous))
        else hideViews(findViewById<ImageView>(R.id.previous))
    }

    override fun setHint(text: String) {
        findViewById<AutoSizeEditText>(R.id.edit_text).hint = text
    }

    override val editTextContent: String
            get() = findViewById<AutoSizeEditText>(R.id.edit_text).text.toString()

    override fun updateWordCount(currentWordCount: Int, totalWordCount: Int) {
        findViewById<TextView>(R.id.current_word).text = currentWordCount.toString()
        findViewById<TextView>(R.id.total_word).text = totalWordCount.toString()
    }

    private val glideListener = object : RequestListener<GifDrawable> {
        override fun onResourceReady(resource: GifDrawable?, model: Any?, target: Target<GifDrawable>?,
                                     dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            findViewById<RelativeLayout>(R.id.preview_loading).visibility = View.GONE
            // Returning false lets Glide still deliver the GIF to the image view.
            return false
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>?,
                                  isFirstResource: Boolean): Boolean {
            // On failure the loading overlay stays visible.
            return false
        }
    }

    /**
     * Both loaders share glideListener, so either source hides the loading overlay once the GIF is
     * ready.
     */
    override fun loadGifUrl(gifUrl: String) {
        Glide.with(this)
                .asGif()
                .load(gifUrl)
                .listener(glideListener)
                .into(findViewById<RoundRectImageView>(R.id.gifView))
    }

    override fun loadGifFile(file: File) {
        Glide.with(this)
                .asGif()
                .load(file)
                .listener(glideListener)
                .into(findViewById<RoundRectImageView>(R.id.gifView))
    }

    override val templateId: String
        get() = template.templateId!!

    override fun setHasSaved(hasSaved: Boolean) {
        this.hasSaved = hasSaved
    }

    override fun readWatermarkFlag(): Boolean {
        // Reads from the preference file named by PREFS_NAME, giving false when the flag was
        // never written.
        val preferences = getSharedPreferences(ConfigManager.PREFS_NAME, Context.MODE_PRIVATE)
        return preferences.getBoolean(ConfigManager.WATERMARK_KEY, false)
    }
}
