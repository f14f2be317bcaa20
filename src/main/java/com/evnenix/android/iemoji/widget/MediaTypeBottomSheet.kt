/*
 * Bottom sheet offering two media sources, GIF or video. Tapping either one closes the sheet and
 * asks for the external-storage write permission. If the permission is granted, it opens the
 * Matisse picker limited to that media type. The picker's result goes back to the owner activity
 * under LibraryActivity.REQUEST_CHOOSE_MEDIA, so that activity has to handle it. Both icons share
 * one click handler, which maps the clicked view id to a MIME set.
 */
package com.evnenix.android.iemoji.widget

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.common.glide.GlideImageEngine
import com.evnenix.android.iemoji.module.library.LibraryActivity
import com.evnenix.android.iemoji.util.showToast
import com.zhihu.matisse.Matisse
import com.tbruyelle.rxpermissions2.RxPermissions
import com.zhihu.matisse.MimeType

class MediaTypeBottomSheet(context: Context) : BaseDialog(context), View.OnClickListener {
    private lateinit var localGif: ImageView
    private lateinit var localVideo: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pop_bottom_sheet)
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setBackgroundDrawableResource(R.color.photo_pick_transparent)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        bindViews()
        bindClicks()
    }

    private fun bindViews() {
        localGif = findViewById(R.id.gif_icon)
        localVideo = findViewById(R.id.local_video_icon)
    }

    private fun bindClicks() {
        localGif.setOnClickListener(this)
        localVideo.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Falls back to all MIME types for any view id other than the two icons.
        var types = MimeType.ofAll()
        if (v!!.id == R.id.gif_icon) {
            types = MimeType.ofGif()

        } else if (v.id == R.id.local_video_icon) {
            types = MimeType.ofVideo()
        }
        // The sheet is dismissed first; the permission request and the picker then run against the
        // owner activity, not this dialog.
        dismiss()
        pickMedia(types)
    }

    /**
     * With maxSelectable(1), countable(false) and showSingleMediaType(true), at most one item of
     * the given types comes back.
     */
    private fun pickMedia(mediaTypes: Set<MimeType>) {
        // ownerActivity must be set on the dialog before a click, or the non-null assertion
        // throws.
        RxPermissions(ownerActivity!!)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe { granted ->
                    if (granted) {
                        // This runs only when granted is true. Otherwise a toast reports the
                        // failure.
                        Matisse.from(ownerActivity)
                                .choose(mediaTypes)
                                .theme(R.style.Matisse_Dracula)
                                .countable(false)
                                .maxSelectable(1)
                                .showSingleMediaType(true)
                                .imageEngine(GlideImageEngine())
                                .autoHideToolbarOnSingleTap(true)
                                .forResult(LibraryActivity.REQUEST_CHOOSE_MEDIA)
                    } else {
                        context.showToast(context.getString(R.string.choose_fail_permission))
                    }
                }
    }
}
