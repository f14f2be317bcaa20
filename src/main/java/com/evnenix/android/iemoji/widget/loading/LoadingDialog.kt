/*
 * Shows a full-screen, non-cancelable dialog whose only content is a LoadingView. The view's pulse
 * animation follows the dialog window: it starts when the window attaches and stops when it
 * detaches.
 */
package com.evnenix.android.iemoji.widget.loading

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.RelativeLayout
import com.evnenix.android.iemoji.R

class LoadingDialog(context: Context) : Dialog(context) {

    private var loadingView: LoadingView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawableResource(R.color.photo_pick_transparent)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        val params = RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        loadingView = LoadingView(context)
        setContentView(loadingView, params)
        // Back presses and outside taps cannot close it, so the caller has to call dismiss.
        setCancelable(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // loadingView is assigned in onCreate, and the dialog runs onCreate before it attaches its
        // window.
        loadingView?.startPulse()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        loadingView?.stopPulse()
    }

}
