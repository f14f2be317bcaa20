/*
 * Room database for Template rows, kept in template.db at schema version 3, with one shared
 * instance per process.
 */
package com.evnenix.android.iemoji.database

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context
import com.evnenix.android.iemoji.data.Template

@Database(entities = [
    Template::class
], version = 3)
abstract class TemplateDatabase : RoomDatabase() {

    abstract fun templateDao(): TemplateDao

    companion object {
        @Volatile
        private var instance: TemplateDatabase? = null

        fun getInstance(context: Context): TemplateDatabase {
            if (instance == null) {
                synchronized(TemplateDatabase::class) {
                    if (instance == null)
                        instance = Room.databaseBuilder(context.applicationContext, TemplateDatabase::class.java, "template.db").build()
                }
            }
            return instance!!
        }
    }
}
