/*
 * Pairs the crop screen with its presenter: the view reports progress, supplies the player and
 * opens the template screen, while the presenter only has to be refreshable.
 */
package com.evnenix.android.iemoji.module.cropvideo

import com.evnenix.android.iemoji.module.base.ProgressListener
import com.evnenix.android.iemoji.module.base.Refreshable
import com.evnenix.android.iemoji.widget.video.VideoPlayer

interface CropVideoContract {
    interface CropVideoView: ProgressListener<CropVideoPresenterContract> {
        fun navigateToNewTemplate(path: String)
        fun getVideoPlayer(): VideoPlayer
    }
    interface CropVideoPresenterContract: Refreshable
}
