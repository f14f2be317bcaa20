/*
 * Edits the subtitle text of one DurationPair and the text style used by a
 * SubtitlePreviewController. Each keystroke writes the whole text into the shared durationPair and
 * pushes it to the preview, while the style dialog pushes colour, size and shadow changes. The
 * host must set durationPair, callback and previewController. The lifecycle order matters:
 * onCreate builds the style dialog, onCreateView binds the views, and onViewCreated fills in the
 * initial text before it attaches the watcher and click listeners.
 */
package com.evnenix.android.iemoji.module.newtemplate

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.data.editor.DurationPair
import com.evnenix.android.iemoji.data.subtitle.SubtitleStyles
import com.evnenix.android.iemoji.util.KeyboardUtils
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.widget.TextStyleDialog

class TextEditorFragment : Fragment() {

    /**
     * Mutated in place by the watcher, so the host sees edits without a copy being returned; it
     * must be non-null when next is tapped because it is dereferenced with !!.
     */
    var durationPair: DurationPair? = null

    var callback: TextEditorCallback? = null
    var previewController: SubtitlePreviewController? = null

    /**
     * Colour, size and shadow are always sent to the preview together, so each of these fields
     * keeps the latest value of its setting.
     */
    var textColor: Int =
        Color.WHITE
    var textSize: Int =
        SubtitleStyles.DEFAULT_TEXT_SIZE
    var shadowEnabled: Boolean =
        true

    private lateinit var rootView: View
    private lateinit var editText: EditText
    private lateinit var nextButton: ImageView
    private lateinit var settingButton: ImageView
    private lateinit var bottomSheet: TextStyleDialog

    private val subtitleWatcher = SubtitleWatcher()

    val logTag = "TextEditorFragment"

    // Copies every edit into the current subtitle and refreshes the preview.
    private inner class SubtitleWatcher : TextWatcher {

        override fun afterTextChanged(editable: Editable?) {}

        override fun beforeTextChanged(
            sequence: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {

        }

        override fun onTextChanged(
            sequence: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            LogUtil.verbose(logTag, "text changed: $sequence")
            // Reads the full text from editText rather than the changed range, so the stored
            // subtitle always matches the field exactly.
            durationPair?.subtitleText = editText.text.toString()
            previewController?.setDurationPair(durationPair)
        }
    }

    private fun bindViews(view: View?) {
        // The !! on the safe call throws when view is null, so the lines after it can use view
        // without a safe call.
        settingButton = view?.findViewById<ImageView>(R.id.settings)!!
        nextButton = view.findViewById<ImageView>(R.id.next)!!
        editText = view.findViewById<EditText>(R.id.enter_text)!!
        rootView = view
    }

    private fun setupBottomSheet(context: Context) {
        Log.d(logTag, "create bottom sheet")
        bottomSheet = TextStyleDialog(context)
        bottomSheet.create()
        bottomSheet.setFontSize(textSize)
        // Each listener stores only its own setting but resends all three, so the preview keeps
        // the other two unchanged values.
        bottomSheet.setOnSelectedColorChange { color: Int ->
            textColor = color
            previewController?.updateStyle(textSize, textColor, shadowEnabled)
        }
        bottomSheet.setOnSizeChange { size: Int ->
            textSize = size
            previewController?.updateStyle(textSize, textColor, shadowEnabled)
        }
        bottomSheet.setOnAddShadowChange { shadow: Boolean ->
            shadowEnabled = shadow
            previewController?.updateStyle(textSize, textColor, shadowEnabled)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs before the watcher is added, so filling in the initial text does not write back
        // into durationPair or refresh the preview.
        setInitialText()
        editText.addTextChangedListener(subtitleWatcher)
        nextButton.setOnClickListener {
            // Empty or whitespace-only text shows a toast and does not confirm, so the host never
            // receives a blank subtitle.
            if (editText.text.isNullOrBlank()) {
                Toast.makeText(context, getText(R.string.subtitle_no_content), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                KeyboardUtils.hideSoftKeyboard(activity!!)
                callback?.onDurationPairConfirmed(durationPair!!)
            }
        }
        settingButton.setOnClickListener {
            bottomSheet.window.setBackgroundDrawableResource(R.color.photo_pick_transparent)
            // Guards against a second show() when the button is tapped while the dialog is already
            // open.
            if (!bottomSheet.isShowing) {
                bottomSheet.show()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Views are bound here, before onViewCreated, so the lateinit fields are set before any
        // listener uses them.
        return inflater.inflate(R.layout.fragment_text_editor, container, false).also {
            bindViews(it)
        }
    }

    fun setInitialText() {
        // Returns early when the fragment is not attached, because the views and activity are not
        // ready then.
        if (!isAdded) return
        LogUtil.verbose(logTag, "set initial text: ${durationPair?.subtitleText}")
        editText.setText(durationPair?.subtitleText)
        // Selecting all the text means the first key typed replaces the existing subtitle.
        editText.selectAll()
        editText.requestFocus()
        KeyboardUtils.showSoftKeyboard(activity!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Builds the dialog once per fragment instance and reuses it on every settings tap.
        setupBottomSheet(context!!)
    }
}
