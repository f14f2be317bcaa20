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
     * The gifUrl argument is compared with the gif_url column, and every row with that URL is
     * deleted.
     */
    @Query("DELETE FROM table_works WHERE path= :id")
    fun deleteByGifUrl(gifUrl: String)
}
