/*
 * Shows a centered confirm-or-cancel dialog on a transparent window background and reports the
 * user's choice through two optional callbacks set by the caller.
 */
package com.evnenix.android.iemoji.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.evnenix.android.iemoji.R

class DeleteConfirmDialog(context: Context): Dialog(context) {
    var confirmListener: (() -> Any?)? = null
    var cancelListener: (() -> Any?)? = null

    private lateinit var cancel: View
    private lateinit var confirm: View
    private lateinit var confirmTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.delete_template_dialog)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawableResource(R.color.photo_pick_transparent)
        // Views must be looked up before click handlers are attached, because bindClicks reads the
        // lateinit view fields.
        bindViews()
        bindClicks()
    }

    private fun bindViews() {
        cancel = findViewById(R.id.cancel)
        confirm = findViewById(R.id.confirm)
        confirmTextView = findViewById(R.id.confirm_text)
    }

    private fun bindClicks() {
        cancel.setOnClickListener {
            cancelListener?.invoke()
            dismiss()
        }

        // Unlike cancel, confirm leaves the dialog open, so the confirm callback must dismiss it
        // if that is wanted.
        confirm.setOnClickListener {
            confirmListener?.invoke()
        }
    }

    /**
     * Only valid after onCreate has run; before that confirmTextView is uninitialized and
     * accessing it throws.
     */
    fun setConfirmText(text: String) {
        confirmTextView.text = text
    }
}
