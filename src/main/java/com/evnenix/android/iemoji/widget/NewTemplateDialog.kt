/*
 * Shows a centered dialog that asks for a template name and gates the save button on that input.
 * onCreate loads the layout, fills the title and prompt texts, then wires the buttons. Cancel just
 * dismisses the dialog. Save dismisses and notifies confirmClickListener only when the text field
 * holds non-whitespace text; otherwise a toast appears and the dialog stays open.
 */
package com.evnenix.android.iemoji.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.evnenix.android.iemoji.R

class NewTemplateDialog(context: Context) : Dialog(context) {

    /**
     * A null value makes save simply close the dialog. The listener gets the save button view, not
     * the typed name.
     */
    var confirmClickListener: View.OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_text_input)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawableResource(R.color.photo_pick_transparent)
        bindTexts()
        bindButtons()
    }

    private fun bindTexts() {
        findViewById<TextView>(R.id.title).text = context.getText(R.string.new_template)
        findViewById<TextView>(R.id.describe).text = context.getText(R.string.input_template_name)
    }

    private fun bindButtons() {
        findViewById<TextView>(R.id.cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.save).setOnClickListener {
            val editText = findViewById<EditText>(R.id.edit_text)
            // isNotBlank rejects whitespace-only input such as "   ".
            if (editText.text.isNotBlank()) {
                // The dialog closes before the listener runs.
                dismiss()
                confirmClickListener?.onClick(it)
            } else {
                Toast.makeText(context, R.string.please_input_template_title, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }
}
