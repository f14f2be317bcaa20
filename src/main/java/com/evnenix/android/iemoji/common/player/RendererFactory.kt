/*
 * Supplies the player's renderers, which decode through MediaCodec with the default codec selector
 * and report to the given listeners on eventHandler.
 */
package com.evnenix.android.iemoji.common.player

import android.content.Context
import android.os.Handler
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer
import com.google.android.exoplayer2.video.VideoRendererEventListener

class RendererFactory(private val mContext: Context) : RenderersFactory {

    /**
     * Only one video and one audio renderer are built; the text and metadata outputs are not
     * passed to any renderer.
     */
    override fun createRenderers(eventHandler: Handler, videoRendererEventListener: VideoRendererEventListener, audioRendererEventListener: AudioRendererEventListener, textRendererOutput: TextOutput, metadataRendererOutput: com.google.android.exoplayer2.metadata.MetadataOutput): Array<Renderer> {
        // For the video renderer, 100 is the allowed joining time in milliseconds, and 1 is how
        // many dropped frames trigger a report to the listener, so every dropped frame gets
        // reported.
        return arrayOf(MediaCodecVideoRenderer(mContext, com.google.android.exoplayer2.mediacodec.MediaCodecSelector.DEFAULT, 100, eventHandler, videoRendererEventListener, 1), MediaCodecAudioRenderer(mContext, com.google.android.exoplayer2.mediacodec.MediaCodecSelector.DEFAULT, eventHandler, audioRendererEventListener))
    }


}
