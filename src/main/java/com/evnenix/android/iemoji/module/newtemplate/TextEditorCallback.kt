/*
 * Declares the hooks a host implements to follow subtitle editing and template export: export
 * start, progress and finish, duration-pair changes and confirmation, colour changes, watermark
 * state and next-button visibility.
 */
package com.evnenix.android.iemoji.module.newtemplate

import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.data.editor.DurationPair

interface TextEditorCallback {

    fun onExportStarted()

    fun hideActionButtons()

    fun onExportFinished()

    fun readWatermarkFlag(): Boolean

    fun setNextVisible(visible: Boolean)

    fun onDurationPairChanged(durationPair: DurationPair)

    fun onDurationPairConfirmed(durationPair: DurationPair)

    fun onExportProgress(progress: Float)

    fun onColorChanged(color: Int)

    fun onTemplateExported(template: Template, gifPath: String)

}
