/*
 * Reads an ASS script line by line and feeds its play resolution, then its styles, then its
 * dialogue lines into a SubtitlesContent2, in that fixed order. Each section is reached by
 * skipping lines until a marker appears. If a marker never appears, readLine() runs to the end and
 * the !! throws NullPointerException. A marker line that its regex cannot match throws the same
 * way.
 */
package com.evnenix.android.iemoji.core.subtitle

import com.evnenix.android.iemoji.data.subtitle.SubtitleStyles
import java.io.BufferedReader
import java.io.IOException
import java.io.StringReader

object AssParser {
    @Throws(IOException::class)
    fun parseAss(ass: String, subtitlesContent: SubtitlesContent2) {
        val numericRegex = Regex("\\D*(\\d*)")
        // The optional decimal subgroups 6 and 8 shift the indices: after the name (group 1), the
        // fourth field is group 4 and the last four fields are groups 9 to 12.
        val styleRegex = Regex("Style: (\\S*?)\\s*?,(\\{\\d*\\}|\\d*),&H(\\{\\d*\\}|\\S*?),(\\d*),(\\{\\d*\\}|\\d+(\\.\\d+)?),(\\{\\d*\\}|\\d+(\\.\\d+)?),(\\d*),(\\d*),(\\d*),(\\d*)")
        val dialogueRegex = Regex("Dialogue: (\\d*),(\\S*?),(\\S*?),(\\S*?),(\\{\\d*\\}|\\S*)")
        val reader = BufferedReader(StringReader(ass))
        // 获取横向分辨率
        var line: String
        do {
            line = reader.readLine()!!
        } while (!line.contains("PlayResX"))
        val resXLine = numericRegex.find(line)!!
        val resX = Integer.parseInt(resXLine.groupValues[1])
        // 获取纵向分辨率
        val resYLine = numericRegex.find(reader.readLine())!!
        val resY = Integer.parseInt(resYLine.groupValues[1])
        subtitlesContent.setResolution(resX, resY)
        // 获取字幕样式
        do {
            line = reader.readLine()!!
        } while (!line.contains("Style:"))
        do {
            val result = styleRegex.find(line)!!
            val groups = result.groupValues
            subtitlesContent.addStyle(
                groups[1], -1, "",
                Integer.parseInt(groups[4]), SubtitleStyles.UNDEFINED, SubtitleStyles.UNDEFINED, Integer.parseInt(groups[9]),
                Integer.parseInt(groups[10]), Integer.parseInt(groups[11]), Integer.parseInt(groups[12])
            )
            line = reader.readLine()!!
        } while (line.contains("Style:"))
        // 获取弹幕
        do {
            line = reader.readLine()!!
        } while (!line.contains("Dialogue:"))
        var dialogueLine: String? = line
        // Unlike the earlier loops, this one stops cleanly at end of input. A style name that
        // getStyle does not know yields a null style.
        while (dialogueLine != null && dialogueLine.contains("Dialogue:")) {
            val result = dialogueRegex.find(dialogueLine)!!
            val groups = result.groupValues
            subtitlesContent.addSentence(
                Integer.parseInt(groups[1]), groups[2], groups[3],
                subtitlesContent.getStyle(groups[4]), ""
            )
            dialogueLine = reader.readLine()
        }
    }
}
