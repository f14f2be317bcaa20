package com.evnenix.android.iemoji.module.edittemplate

import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.module.base.ProgressListener
import com.evnenix.android.iemoji.module.base.Refreshable
import java.io.File

/**
 * Contract between the template edit screen and its presenter.
 */
interface EditContract {
    /**
     * The presenter reads text, size, colour and shadow state from this view and drives its
     * progress display.
     */
    interface EditView
        : ProgressListener<EditContract.EditPresenter> {
        /**
         * 装载模板对应的GIF
         * @param file GIF文件
         */
        fun loadGifFile(file: File)

        /**
         * 装载模板对应的GIF
         * @param gifUrl GIF URL
         */
        fun loadGifUrl(gifUrl: String)

        // Returns the stored watermark flag, or false when it was never set.
        fun readWatermarkFlag(): Boolean

        /**
         * 获得EditText对应的文字
         * @return 文字
         */
        val editTextContent: String

        /**
         * 获得文字大小
         * @return 文字大小
         */
        fun getTextSize(): Int


        /**
         * 获得文字颜色
         * @return 文字颜色
         */
        fun getTextColor(): Int

        /**
         * 获得模板的ID
         * @return 模板ID
         */
        val templateId: String

        /**
         * 设置模板是否已保存
         * @param hasSaved true：已保存，false：未保存
         */
        fun setHasSaved(hasSaved: Boolean)

        /**
         * 获得阴影开关的状态
         */
        fun isShadowEnabled(): Boolean

        /**
         * 设置上一张按钮是否可见
         * @param previousVisible true：可见，false：不可见
         */
        fun setPreviousVisible(previousVisible: Boolean)

        /**
         * 设置EditText的默认内容
         * @param text 默认内容
         */
        fun setHint(text: String)

        /**
         * 设置EditText的内容
         * @param text 内容
         */
        fun setEditText(text: String)

        /**
         * 更新字数
         * @param currentWordCount 当前字数
         * @param totalWordCount 总字数
         */
        fun updateWordCount(currentWordCount: Int, totalWordCount: Int)

        /**
         * 导航到成功页
         */
        fun navigateToSuccess(gifFile: String, subtitleHash: String)
    }

    interface EditPresenter : Refreshable {
        fun loadTemplate(template: Template, feed: Boolean)

        /**
         * Called when the user taps Next.
         */
        fun next()

        /**
         * Called when the user taps the previous button.
         */
        fun previous()

        /**
         * Called from the activity's onRestart, when the screen comes back into view.
         */
        fun restart()
    }
}
