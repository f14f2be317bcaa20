/*
 * Room database for WorkInfo rows in works.db at schema version 3, shared as a single instance;
 * workDao gives access to table_works.
 */
package com.evnenix.android.iemoji.database

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context
import com.evnenix.android.iemoji.data.WorkInfo

@Database(entities = [
    WorkInfo::class
], version = 3)
abstract class WorkDataBase : RoomDatabase() {

    abstract fun workDao(): WorkDao

    companion object {
        @Volatile
        private var instance: WorkDataBase? = null

        /**
         * The application context is used so the singleton never keeps a reference to the Activity
         * that first asked for it.
         */
        fun getInstance(context: Context): WorkDataBase {
            if (instance == null) {
                synchronized(WorkDataBase::class) {
                    if (instance == null)
                        instance = Room.databaseBuilder(context.applicationContext, WorkDataBase::class.java, "works.db").build()
                }
            }
            return instance!!
        }
    }
}
