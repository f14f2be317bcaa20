package com.evnenix.android.iemoji.widget

import android.app.Dialog
import android.content.Context

/**
 * Common base of the app's own dialogs; themeResId 0 takes the context's default dialog theme.
 */
open class BaseDialog @JvmOverloads constructor(context: Context, themeResId: Int = 0) : Dialog(context, themeResId)
