/*
 * Opens the system share chooser for a file, sent as image/gif through a FileProvider URI. The
 * authority is packageName + ".fileProvider" and must match the provider declared for the app. A
 * null path does nothing.
 */
package com.evnenix.android.iemoji.util

import android.content.Context
import android.content.Intent
import android.support.v4.content.FileProvider
import com.evnenix.android.iemoji.R
import java.io.File

object ShareUtil {
    fun shareFile(context: Context, filePath: String?) {
        filePath?.let {
            val shareFile = File(filePath)
            LogUtil.debug("ShareUtils", filePath)     //打印调试信息
            // 由文件得到uri
            val imageUri = FileProvider.getUriForFile(context, context.packageName + ".fileProvider", shareFile)
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            // The MIME type is fixed whatever the file's real format.
            shareIntent.type = "image/gif"
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri) // 分享的内容
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)))
        }
    }

}
