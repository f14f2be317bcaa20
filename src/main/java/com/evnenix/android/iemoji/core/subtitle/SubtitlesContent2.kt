package com.evnenix.android.iemoji.core.subtitle

import com.evnenix.android.iemoji.data.subtitle.SubtitleEvents
import com.evnenix.android.iemoji.data.subtitle.SubtitleStyles

interface SubtitlesContent2 {
    val styles: List<SubtitleStyles.Style>
    /**
     * Returns null for an unknown name. AssParser passes that result straight to addSentence.
     */
    fun getStyle(name: String): SubtitleStyles.Style?
    fun setResolution(width: Int, height: Int)
    /**
     * AssParser fills index, textColor and both alphas with -1 or empty values.
     */
    fun addStyle(
        name: String, index: Int, textColor: String,
        fontSize: Int, alphaF: Float, alphaB: Float, leftMargin: Int,
        rightMargin: Int, bottomMargin: Int, style: Int
    )

    fun addSentence(
        indexS: Int, stringS: String, stringE: String,
        style: SubtitleStyles.Style?, dialog: String
    )

    fun getDialogEvent(index: Int): SubtitleEvents.Event?
    fun generateTemplateString(): String
}
