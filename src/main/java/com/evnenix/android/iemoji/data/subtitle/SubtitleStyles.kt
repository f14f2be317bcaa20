/*
 * Builds the [V4+ Styles] section of an ASS script, as concrete lines or as a template with
 * numbered placeholders. Style holds one line's fields, with defaults from the companion object,
 * and can be copied field by field.
 */
package com.evnenix.android.iemoji.data.subtitle

import android.graphics.Color
import com.evnenix.android.iemoji.util.ColorUtil
import java.io.Serializable

data class SubtitleStyles(val styles: MutableList<Style> = mutableListOf()) : Serializable {

    override fun toString() = StringBuilder("[V4+ Styles]\nFormat: Name, Fontsize, PrimaryColour, BorderStyle, Outline, Shadow, Alignment,MarginL, MarginR, MarginV\n").run {
        styles.map { style ->
            this.append(style)
        }
        this.toString()
    }

    /**
     * Every style receives the same index, so they all share one colour placeholder, unlike
     * events, which are numbered by position.
     */
    fun toTemplateString(index: Int) = StringBuilder("[V4+ Styles]\nFormat: Name, Fontsize, PrimaryColour, BorderStyle, Outline, Shadow, Alignment,MarginL, MarginR, MarginV\n").run {
        styles.map { style ->
            this.append(style.toTemplateString(index))
        }
        this.toString()
    }

    data class Style(
            val name: String = DEFAULT_NAME,
            var fontSize: Int = DEFAULT_TEXT_SIZE,
            var primaryColour: String = DEFAULT_TEXT_COLOR,
            var borderStyle: Int = DEFAULT_BORDER_STYLE,
            var outline: Float = DEFAULT_OUTLINE,
            var shadow: Float = DEFAULT_SHADOW,
            var alignment: Int = DEFAULT_ALIGNMENT,
            var marginL: Int = DEFAULT_MARGIN_L,
            var marginR: Int = DEFAULT_MARGIN_R,
            var marginV: Int = DEFAULT_MARGIN_V
    ) : Serializable {
        /**
         * Copies every field; all are primitives or Strings, so the copy shares no mutable state
         * with the source.
         */
        constructor(style: Style) : this(style.name, style.fontSize, style.primaryColour, style.borderStyle, style.outline, style.shadow, style.alignment, style.marginL, style.marginR, style.marginV)

        override fun toString() = "Style: $name,$fontSize,&H$primaryColour,$borderStyle,$outline,$shadow,$alignment,$marginL,$marginR,$marginV\n"

        /**
         * Placeholders {0}, {1} and {2} stand for font size, outline and shadow; the colour goes
         * to {index+3}, for example {3} for index 0.
         */
        fun toTemplateString(index: Int) = "Style: $name,{0},&H{${index + 3}},$borderStyle,{1},{2},$alignment,$marginL,$marginR,$marginV\n"
    }

    companion object {
        const val UNDEFINED = -1.0f

        const val DEFAULT_OUTLINE = 1.12174f
        const val DEFAULT_SHADOW = 0.467391f
        const val DEFAULT_NAME = "sorry"
        const val DEFAULT_TEXT_SIZE = 26
        const val EMPTY_TEXT = ""
        /**
         * It is computed once when the companion initialises, and reassigning it affects only
         * Style instances created afterwards.
         */
        var DEFAULT_TEXT_COLOR = ColorUtil.colorToHex(Color.WHITE)
        const val DEFAULT_BORDER_STYLE = 1
        const val DEFAULT_ALIGNMENT = 2
        const val DEFAULT_MARGIN_L = 0
        const val DEFAULT_MARGIN_R = 0
        const val DEFAULT_MARGIN_V = 1
    }
}
