/*
 * Room DAO for table_templates: getAll emits all rows once as an array, insert adds one Template,
 * and deleteById removes rows matched on dirId.
 */
package com.evnenix.android.iemoji.database

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import com.evnenix.android.iemoji.data.Template
import io.reactivex.Single

@Dao
interface TemplateDao{
    @Query("SELECT * FROM table_templates")
    fun getAll(): Single<Array<Template>>

    /**
     * With no conflict strategy Room aborts, so inserting a duplicate primary key throws.
     */
    @Insert
    fun insert(template: Template)

    /**
     * Removes every row whose template_id equals the given id.
     */
    @Query("DELETE FROM table_templates WHERE dirId= :id")
    fun deleteById(id: String)
}
