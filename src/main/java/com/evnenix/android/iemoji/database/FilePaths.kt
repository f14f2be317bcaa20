/*
 * Room type converters between File and path string. Both directions give null when the input is
 * null or the file does not exist at conversion time.
 */
package com.evnenix.android.iemoji.database

import android.arch.persistence.room.TypeConverter
import java.io.File

class FilePaths {
    @TypeConverter
    fun fileFromPath(path: String?): File? {
        return if (path != null && File(path).exists())
            File(path)
        else null
    }

    @TypeConverter
    fun pathOf(file: File?): String? {
        return if (file != null && file.exists())
            file.absolutePath
        else null
    }
}
