/*
 * Builds paths for saved pictures under external storage and for downloaded templates in the app's
 * private files folder. Each template's video and .ass file are named by templateId.
 * getTemplatePath creates the iemoji-template folder if it is missing, so its paths point into an
 * existing directory; getTemplateDir does not create it.
 */
package com.evnenix.android.iemoji.util

import android.os.Environment
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.data.TemplateProtocol
import java.io.File

object PathUtil {
    private val storagePath = Environment.getExternalStorageDirectory().path

    fun getPicturePath(fileName: String): String {
        return "$storagePath/Pictures/$fileName"
    }

    fun getTemplatePath(fileName: String): String{
        val folder = File("${IEmojiApp.context.filesDir}/iemoji-template")
        if(!folder.exists()){
            // mkdir creates only the last level; filesDir is the parent.
            folder.mkdir()
        }
        return "${IEmojiApp.context.filesDir}/iemoji-template/$fileName"
    }
    fun getTemplateDir(): File{
        return File("${IEmojiApp.context.filesDir}/iemoji-template")
    }

    fun getTemplateFilePath(templateProtocol: TemplateProtocol): String{
        // templateId 12 with videoUrl ending "clip.gif" gives ".../iemoji-template/12.gif", and a
        // null videoUrl gives "12.mp4".
        return getTemplatePath("${templateProtocol.templateId}.${getFileExtension(templateProtocol.videoUrl)}")
    }

    fun getAssFilePath(templateProtocol: TemplateProtocol): String{
        return getTemplatePath("${templateProtocol.templateId}.ass")
    }
    /**
     * Null gives "mp4"; otherwise the text after the last '.' is kept, so
     * "https://templates.example/files/clip.gif" gives "gif".
     */
    private fun getFileExtension(url: String?): String {
        if (url == null) return "mp4"
        return url.substring(url.lastIndexOf('.') + 1)
    }

    fun getFileNameWithoutExtension(url: String?): String? {
        // "a/b/clip.gif" gives "clip", and null gives null.
        return url?.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."))
    }
}
