package com.evnenix.android.iemoji.core

import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.data.subtitle.SubtitlesContent
import com.evnenix.android.iemoji.util.FileUtil
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.PathUtil
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File

object EmojiEditUtils {

    /**
     * Writes the template's subtitles to "<templateId>_tmp.ass" under the template path on the io
     * scheduler, then emits that path. subtitlesContent and protocol must be non-null, or the
     * Single fails with a NullPointerException.
     */
    fun writeTemplateAss(template: Template): Single<String> {
        return Single.create<String> {
            val tempAssString = template.subtitlesContent!!.toString()
            LogUtil.debug("EmojiEditUtils", "tempAssString:\n $tempAssString")
            val assOutputPath = PathUtil.getTemplatePath("${template.protocol!!.templateId}_tmp.ass")
            FileUtil.writeString(tempAssString, File(assOutputPath))
            it.onSuccess(assOutputPath)
        }.subscribeOn(Schedulers.io())
    }


    /**
     * Uses the same file name as writeTemplateAss, so both calls for one templateId write to the
     * same temp file.
     */
    fun writeSubtitlesAss(subtitlesContent: SubtitlesContent, templateId: String): Single<String> {
        return Single.create<String> {
            val tempAssString = subtitlesContent.toString()
            LogUtil.debug("EmojiEditUtils", "tempAssString:\n $tempAssString")
            val assOutputPath = PathUtil.getTemplatePath("${templateId}_tmp.ass")
            FileUtil.writeString(tempAssString, File(assOutputPath))
            it.onSuccess(assOutputPath)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Without info, the command only burns the subtitles and optional watermark, with
     * -noautorotate. With info, timing options go after -vf, a crop goes first in the -vf chain,
     * and the output path is always the last argument.
     */
    fun buildFfmpegCommand(videoFile: String, subtitlesFile: String, outputFile: String, watermark: Boolean, info: ClipInfo?): Array<String> {
        // the watermark is drawn as text on top of the subtitles filter
        if (info == null) {
            return arrayOf(
                    "ffmpeg",
                    "-noautorotate",
                    "-i", videoFile,
                    "-vf", "ass=$subtitlesFile${if (watermark) ",drawtext=text='\u8868\u60c5\u9505 App':x=10:y=10:fontsize=13:fontcolor=white:alpha=0.7" else ""}",
                    "-y",
                    outputFile)
        } else {
            val args = mutableListOf("ffmpeg",
                    "-i", videoFile,
                    "-vf", "ass=$subtitlesFile${if (watermark) ",drawtext=text='\u8868\u60c5\u9505 App':x=10:y=10:fontsize=13:fontcolor=white:alpha=0.7" else ""}",
                    "-r", "${info.frameRate}"
            )
            if (info.timing != null)
                args.addAll(arrayOf(
                        "-ss", "${info.timing.start}",
                        "-t", "${info.timing.duration}"
                ))
            // e.g. a 320x240 region at x=10, y=20 gives "crop=320:240:10:20" ahead of the subtitles
            // in the one -vf chain (args[4]); a second -filter:v would replace the whole chain.
            if (info.region != null)
                args[4] = "crop=${info.region.width}:${info.region.height}:${info.region.x}:${info.region.y},${args[4]}"

            // The video is filtered, so it is encoded for the output file, not stream-copied.
            args.addAll(arrayOf("-acodec", "copy", "-y", outputFile))
            LogUtil.debug("EmojiEditUtils", "generate command $args")
            return args.toTypedArray()
        }
    }

}
