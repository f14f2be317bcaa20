package com.evnenix.android.iemoji.common.player

import android.content.Context
import android.os.Handler
import com.google.android.exoplayer2.audio.d
import com.google.android.exoplayer2.audio.j
import com.google.android.exoplayer2.c.a
import com.google.android.exoplayer2.drm.h
import com.google.android.exoplayer2.s
import com.google.android.exoplayer2.v
import com.google.android.exoplayer2.video.c
import com.google.android.exoplayer2.video.f

class RendererFactory(private val mContext: Context) : v {

    /**
     * Only one video and one audio renderer are built; the text and metadata outputs and
     * drmSessionManager are not passed to any renderer.
     */
    override fun a(eventHandler: Handler, videoRendererEventListener: f, audioRendererEventListener: d, textRendererOutput: a, metadataRendererOutput: com.google.android.exoplayer2.metadata.a, drmSessionManager: com.google.android.exoplayer2.drm.d<h>?): Array<s> {
        // Video renderer comes first, then audio; both report through the same eventHandler.
        return arrayOf(c(mContext, com.google.android.exoplayer2.mediacodec.b.a, 100, eventHandler, videoRendererEventListener, 1), j(mContext, com.google.android.exoplayer2.mediacodec.b.a, eventHandler, audioRendererEventListener))
    }


}
