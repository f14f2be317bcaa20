/*
 * Lists the container formats the player can open: MP4, FLV, fragmented MP4, Matroska and MPEG-TS.
 * ExoPlayer sniffs with each extractor in array order and uses the first one that recognises the
 * stream.
 */
package com.evnenix.android.iemoji.common.player

import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor
import com.google.android.exoplayer2.extractor.ts.TsExtractor
import com.google.android.exoplayer2.extractor.flv.FlvExtractor
import com.google.android.exoplayer2.extractor.ExtractorsFactory

class ExtractorFactory : ExtractorsFactory {
    override fun createExtractors(): Array<com.google.android.exoplayer2.extractor.Extractor> {
        return arrayOf(Mp4Extractor(), FlvExtractor(), FragmentedMp4Extractor(), MatroskaExtractor(), TsExtractor())
    }
}
