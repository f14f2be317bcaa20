package com.evnenix.android.iemoji.module.newtemplate

import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.data.editor.DurationPair

interface TextEditorCallback {

    fun onEditorReady()

    fun onCancel()

    fun onReset()

    fun readWatermarkFlag(): Boolean

    fun setLoading(loading: Boolean)

    fun onDurationPairChanged(durationPair: DurationPair)

    /**
     * TextEditorFragment calls this only after the entered text is non-blank and the keyboard is
     * hidden.
     */
    fun onDurationPairConfirmed(durationPair: DurationPair)

    fun onSpeedChanged(speed: Float)

    fun onColorChanged(colorIndex: Int)

    fun onTemplateSelected(template: Template, text: String)

}
