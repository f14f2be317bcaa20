/*
 * Presents an available update: the version name and a numbered list of notes built from
 * versionInfo.msg. "No update" only dismisses the dialog. "Update now" dismisses it and then opens
 * versionInfo.url with an ACTION_VIEW intent. Views are looked up in bindViews, which must run
 * before bindListeners uses them.
 */
package com.evnenix.android.iemoji.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.data.VersionInfo

class VersionUpdateDialog(private val versionInfo: VersionInfo, context: Context?) :
    Dialog(context) {

    private lateinit var versionName: TextView
    private lateinit var versionBrief: TextView
    private lateinit var noUpdate: View
    private lateinit var updateNow: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_update)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawableResource(R.color.photo_pick_transparent)
        bindViews()
        bindListeners()
    }

    private fun bindViews() {
        versionName = findViewById(R.id.tv_version_name)
        versionBrief = findViewById(R.id.tv_version_brief)
        noUpdate = findViewById(R.id.tv_no_update)
        updateNow = findViewById(R.id.tv_update_now)
        versionName.text = versionInfo.version
        versionBrief.text = buildMessage()
    }

    private fun bindListeners() {
        noUpdate.setOnClickListener { dismiss() }
        updateNow.setOnClickListener {
            // The dialog closes before the viewer starts, so it is not left showing.
            dismiss()
            openUpdateUrl()
        }
    }

    private fun openUpdateUrl() {
        // If no installed app handles this URI, startActivity throws ActivityNotFoundException.
        Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.url)).also {
            context.startActivity(it)
        }
    }

    /**
     * Numbers each note from 1 and follows it with a blank line. For example, notes ["Fix", "New"]
     * become "1.Fix\n\n2.New\n\n". An empty list gives an empty string.
     */
    private fun buildMessage() : String {
        var index = 0
        var message = ""
        // A null msg throws here, during onCreate.
        for (line in versionInfo.msg!!) {
            index++
            message += index.toString() + "." + line + "\n\n"
        }
        return message
    }
}
