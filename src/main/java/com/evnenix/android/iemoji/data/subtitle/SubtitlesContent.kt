/*
 * Holds one ASS subtitle script as three mutable parts: script info, styles and dialogue events.
 * It writes the script back out by joining their string forms in that order. Each event holds a
 * Style object, not a style name. addSentence therefore needs a style from getStyle or from one
 * passed to addStyle. buildWithAssString starts from three empty parts and lets AssParser fill
 * this object. generateTemplateString uses the same layout but asks styles and events for their
 * template forms.
 */
package com.evnenix.android.iemoji.data.subtitle

import com.evnenix.android.iemoji.core.subtitle.AssParser
import com.evnenix.android.iemoji.core.subtitle.SubtitlesContent2
import java.io.IOException
import java.io.Serializable

/**
 * 字幕文件的类
 * 主要方法：
 *      toString：生成ass格式的字符串
 *      buildWithAssString(assString:String)：根据ass格式的字符串生成类
 *      addStyle：添加一个Style标签
 *      addSentence：添加一个字幕对白
 *      setResolution：设置分辨率
 */
data class SubtitlesContent(var scriptInfo: ScriptInfo,
                            var subtitleStyles: SubtitleStyles,
                            var subtitleEvents: SubtitleEvents) : SubtitlesContent2, Serializable {
    /**
     * Returns the live events list, so changing it changes what toString produces.
     */
    val dialogEvents get() = subtitleEvents.events

    /**
     * The index is a position in the events list, not the layer field stored in each Event.
     */
    override fun getDialogEvent(index: Int): SubtitleEvents.Event = subtitleEvents.events[index]

    override val styles get() = subtitleStyles.styles

    /**
     * Linear scan in insertion order: with two styles of the same name the first one added wins,
     * and an unknown name gives null.
     */
    override fun getStyle(name: String): SubtitleStyles.Style? {
        for (style in subtitleStyles.styles) {
            if (style.name == name) return style
        }
        return null
    }


    override fun setResolution(resX: Int, resY: Int) {
        with(scriptInfo) {
            playResX = resX
            playResY = resY
        }
    }

    override fun addSentence(layer: Int, start: String, end: String, style: SubtitleStyles.Style?, text: String) {
        // A null style, such as a name getStyle did not find, drops the sentence without any
        // error.
        style ?: return
        subtitleEvents.events.add(SubtitleEvents.Event(layer, start, end, style, text))
    }


    override fun addStyle(name: String, fontSize: Int, primaryColour: String, borderStyle: Int, outline: Float, shadow: Float, alignment: Int, marginL: Int, marginR: Int, marginV: Int) {
        addStyle(SubtitleStyles.Style(name, fontSize, primaryColour, borderStyle, outline, shadow, alignment, marginL, marginR, marginV))
    }

    fun addStyle(style: SubtitleStyles.Style) {
        subtitleStyles.styles.add(style)
    }

    override fun toString() = "$scriptInfo$subtitleStyles$subtitleEvents"

    /**
     * The styles' template form is given the current event count before the events themselves are
     * rendered.
     */
    override fun generateTemplateString() = "$scriptInfo${subtitleStyles.toTemplateString(subtitleEvents.events.size)}${subtitleEvents.toTemplateString()}"


    companion object {
        @Throws(IOException::class)
        fun buildWithAssString(assString: String): SubtitlesContent2 {
            val content = SubtitlesContent(ScriptInfo(), SubtitleStyles(), SubtitleEvents())
            // Any exception from parsing propagates and the partly filled content is discarded.
            AssParser.parseAss(assString, content)
            return content
        }
    }
}
