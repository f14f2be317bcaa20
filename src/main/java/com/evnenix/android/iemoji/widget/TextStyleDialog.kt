/*
 * Bottom dialog for styling text, with a color list, a size bar, a shadow toggle and a finish
 * button, each forwarding user changes to an optional caller-set callback. Until onCreate binds
 * the views, the nullable view fields are null, so earlier setFontSize calls do nothing. Picker
 * indices are turned into values here: colors through the custom_colors array and sizes through a
 * linear mapping.
 */
package com.evnenix.android.iemoji.widget

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.widget.colorChoose.ColorPickerLayout

class TextStyleDialog(context: Context) : BaseDialog(context, R.style.FontStyleDialog) {
    private lateinit var colors: Array<Int>
    private var colorPicker: ColorPickerLayout? = null
    private var sizePicker: SizePickerView? = null

    private var fontSizeView: TextView? = null
    private var addShadowView: View? = null
    private var shadowTick: ImageView? = null
    private var arcView: ArcView? = null

    private var selectedColorIndex: Int = 0

    private var colorChangeListener: ((color: Int) -> Unit)? = null
    private var sizeChangeListener: ((size: Int) -> Unit)? = null
    private var shadowChangeListener: ((showShadow: Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pop_window_text_style)
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        bindViews()
        bindListeners()
    }

    private fun bindViews() {
        // The same array feeds the color picker and turns a selected index back into a color
        // value.
        colors = context.resources.getIntArray(R.array.custom_colors).toTypedArray()
        colorPicker = findViewById(R.id.color_picker_list)
        colorPicker?.setAllViews(colors)

        sizePicker = findViewById(R.id.size_picker)
        fontSizeView = findViewById(R.id.font_size)

        addShadowView = findViewById(R.id.add_shadow)
        shadowTick = findViewById(R.id.shadow_tick)

        addShadowView!!.visibility = View.VISIBLE

        arcView = findViewById(R.id.arcView)
    }

    private fun bindListeners() {
        colorPicker?.setOnSelectedColorChange {
            // The callback receives the color value, not the index; the index is kept so
            // setFontSize can restore the selection.
            colorChangeListener?.invoke(colors[it])
            selectedColorIndex = it }

        sizePicker?.setOnChangeListener {
            // Maps the picker index to a font size
            val size = 15 + it * 1.2F
            // Index 5 gives 15 + 6.0 = 21; index 13 gives 30.6, which is truncated to 30 for both
            // the label and the callback.
            fontSizeView?.text = size.toInt().toString()

            sizeChangeListener?.invoke(size.toInt())
        }

        addShadowView?.setOnClickListener {
            // The tick's visibility is the only shadow state, so the callback receives the toggled
            // value.
            if (shadowTick?.visibility == View.VISIBLE) {
                shadowTick?.visibility = View.GONE
            } else {
                shadowTick?.visibility = View.VISIBLE
            }

            shadowChangeListener?.invoke(shadowTick?.visibility == View.VISIBLE)
        }

        arcView?.setOnFinishClicked {
            if (isShowing) dismiss()
        }
    }

    fun setFontSize(fontSize: Int) {
        colorPicker?.setSelected(selectedColorIndex)
        fontSizeView?.text = fontSize.toString()
        // Inverse of the picker mapping, rounded up: 21 gives 5.0, so 5, while 20 gives 4.17, also
        // 5, which maps back to 21. Sizes below 15 give zero or negative indices, and a negative
        // index leaves every bar inactive.
        val size = Math.ceil(((fontSize - 15) / 1.2f).toDouble()).toFloat()
        sizePicker?.current = size.toInt()
    }

    fun setOnSelectedColorChange(onSelectedColorChange: (Int) -> Unit) {
        colorChangeListener = onSelectedColorChange
    }

    fun setOnSizeChange(onSizeChange: (Int) -> Unit) {
        sizeChangeListener = onSizeChange
    }

    fun setOnAddShadowChange(onAddShadowChange: (Boolean) -> Unit) {
        shadowChangeListener = onAddShadowChange
    }
}
