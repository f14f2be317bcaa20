/*
 * AssParser writes into this contract by calling setResolution, then addStyle once per style line,
 * then addSentence once per dialogue line with the style resolved through getStyle. The stored
 * styles and events are read back through styles, getDialogEvent and generateTemplateString.
 */
package com.evnenix.android.iemoji.core.subtitle

import com.evnenix.android.iemoji.data.subtitle.SubtitleEvents
import com.evnenix.android.iemoji.data.subtitle.SubtitleStyles

interface SubtitlesContent2 {
    val styles: List<SubtitleStyles.Style>
    fun getStyle(name: String): SubtitleStyles.Style?
    fun setResolution(resX: Int, resY: Int)
    /**
     * AssParser fills fontSize, primaryColour, outline and shadow with -1 or empty values.
     */
    fun addStyle(
        name: String, fontSize: Int, primaryColour: String,
        borderStyle: Int, outline: Float, shadow: Float, alignment: Int,
        marginL: Int, marginR: Int, marginV: Int
    )

    fun addSentence(
        layer: Int, start: String, end: String,
        style: SubtitleStyles.Style?, text: String
    )

    fun getDialogEvent(index: Int): SubtitleEvents.Event?
    fun generateTemplateString(): String
}
