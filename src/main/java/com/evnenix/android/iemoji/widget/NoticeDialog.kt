/*
 * Shows a message in a centered dialog that only its single button can close. onCreate loads the
 * layout, puts msg into the message view and then attaches the dismiss action to the button.
 */
package com.evnenix.android.iemoji.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

import com.evnenix.android.iemoji.R

class NoticeDialog(private val msg: String, context: Context) : Dialog(context) {

    /**
     * Both lateinit fields are set in bindViews, so bindListeners must run after it.
     */
    private lateinit var messageTextView: TextView
    private lateinit var button: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_notice)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawableResource(R.color.photo_pick_transparent)
        bindViews()
        bindListeners()
    }

    private fun bindViews() {
        // Turns off closing by the back key and by touches outside, leaving the button as the only
        // way out.
        setCancelable(false)
        messageTextView = findViewById(R.id.message)
        messageTextView.text = msg
        button = findViewById(R.id.button)
    }

    private fun bindListeners() {
        button.setOnClickListener { dismiss() }
    }
}
