/*
 * Bottom-anchored, full-width yes/no dialog whose title, button backgrounds and callbacks are set
 * through a nested Builder before it is shown. The Builder creates the dialog up front and writes
 * straight into its private fields. onCreate later copies those fields into the inflated views in
 * bindViews and attaches click handlers in bindClicks. Either button runs its callback, if one is
 * set, and then dismisses the dialog.
 */
package com.evnenix.android.iemoji.widget

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.evnenix.android.iemoji.R

class HasSubtitlesDialog private constructor(context: Context) : BaseDialog(context) {

    private var positiveListener: (() -> Any?)? = null
    private var negativeListener: (() -> Any?)? = null
    private lateinit var titleTextView: TextView

    private lateinit var positiveView: TextView
    private lateinit var negativeView: TextView

    private var titleText: String = context.getString(R.string.has_subtitles)
    private var positiveText: String = context.getString(R.string.yes)
    private var negativeText: String = context.getString(R.string.no)

    private var positiveBackground: Int = R.drawable.black_rect_bg
    private var negativeBackground: Int = R.drawable.black_rect_bg

    class Builder (private val context: Context) {
        /**
         * Created eagerly, so each builder call changes this one instance and build returns it as
         * is; settings only take effect if made before the dialog's onCreate runs.
         */
        private var dialog: HasSubtitlesDialog = HasSubtitlesDialog(context)

        fun title(title: String) : Builder {
            dialog.titleText = title
            return this
        }

        fun positiveBackground(background: Int): Builder {
            dialog.positiveBackground = background
            return this
        }

        fun positiveListener(listener: () -> Any?): Builder {
            dialog.positiveListener = listener
            return this
        }

        fun negativeListener(listener: () -> Any?): Builder {
            dialog.negativeListener = listener
            return this
        }

        fun build(): HasSubtitlesDialog {
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.choose_has_subtitles)
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setBackgroundDrawableResource(R.color.photo_pick_transparent)
        // MATCH_PARENT width with WRAP_CONTENT height makes the dialog span the screen width like
        // a bottom sheet.
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        bindViews()
        bindClicks()
    }

    private fun bindViews() {
        positiveView = findViewById(R.id.yes)
        negativeView = findViewById(R.id.no)
        titleTextView = findViewById(R.id.title)

        // Texts and backgrounds are applied only here, once per onCreate, so changing the fields
        // later does not update views already shown.
        titleTextView.text = titleText
        positiveView.text = positiveText
        negativeView.text = negativeText

        positiveView.setBackgroundResource(positiveBackground)
        negativeView.setBackgroundResource(negativeBackground)
    }

    private fun bindClicks() {
        positiveView.setOnClickListener {
            // The callback runs before dismiss, so it still sees the dialog as showing.
            positiveListener?.invoke()
            dismiss()
        }

        negativeView.setOnClickListener {
            negativeListener?.invoke()
            dismiss()
        }
    }
}
