package com.evnenix.android.iemoji.common.player

import com.google.android.exoplayer2.extractor.b.d
import com.google.android.exoplayer2.extractor.d.e
import com.google.android.exoplayer2.extractor.d.g
import com.google.android.exoplayer2.extractor.f.v
import com.google.android.exoplayer2.extractor.flv.b
import com.google.android.exoplayer2.extractor.h

class ExtractorFactory : h {
    /**
     * Each call returns new extractor instances, in the order listed.
     */
    override fun a(): Array<com.google.android.exoplayer2.extractor.e> {
        return arrayOf(g(), b(), e(), d(), v())
    }
}
