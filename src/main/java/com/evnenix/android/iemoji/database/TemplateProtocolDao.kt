package com.evnenix.android.iemoji.database

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import com.evnenix.android.iemoji.data.TemplateProtocol
import io.reactivex.Single

@Dao
interface TemplateProtocolDao{
    @Query("SELECT * FROM table_template_protocols")
    fun getAll(): Single<Array<TemplateProtocol>>

    /**
     * Inserts the whole list in one call; a row whose key already exists replaces the stored one
     * (INSERT OR REPLACE).
     */
    @Insert
    fun insertAll(templateProtocol: List<TemplateProtocol>)
}
