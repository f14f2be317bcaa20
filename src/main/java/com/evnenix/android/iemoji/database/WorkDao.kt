package com.evnenix.android.iemoji.database

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import com.evnenix.android.iemoji.data.WorkInfo
import io.reactivex.Single

@Dao
interface WorkDao{
    @Query("SELECT * FROM table_works")
    fun getAll(): Single<Array<WorkInfo>>

    @Insert
    fun insert(work: WorkInfo)

    /**
     * The id argument is compared with the path column, and every row with that path is deleted.
     */
    @Query("DELETE FROM table_works WHERE path= :id")
    fun deleteById(id: String)
}
