/*
 * Room database for TemplateProtocol rows, stored in template_protocol.db at schema version 2,
 * with one process-wide instance handed out by getInstance.
 */
package com.evnenix.android.iemoji.database

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context
import com.evnenix.android.iemoji.data.TemplateProtocol

@Database(entities = [
    TemplateProtocol::class
], version = 2)
abstract class TemplateProtocolDatabase : RoomDatabase() {

    abstract fun protocolDao(): TemplateProtocolDao

    companion object {
        @Volatile
        private var instance: TemplateProtocolDatabase? = null

        /**
         * build() only configures the database; Room opens the file on first DAO use, so this lock
         * covers object creation rather than disk work.
         */
        fun getInstance(context: Context): TemplateProtocolDatabase {
            if (instance == null) {
                synchronized(TemplateProtocolDatabase::class) {
                    if (instance == null)
                        instance = Room.databaseBuilder(context.applicationContext, TemplateProtocolDatabase::class.java, "template_protocol.db").build()
                }
            }
            return instance!!
        }
    }
}
