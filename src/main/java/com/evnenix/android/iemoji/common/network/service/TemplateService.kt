/*
 * Declares Rx operations that load all templates, save one template and delete one template by its
 * id.
 */
package com.evnenix.android.iemoji.common.network.service

import com.evnenix.android.iemoji.data.Template
import io.reactivex.Completable
import io.reactivex.Single

interface TemplateService {

    fun getTemplates(): Single<Array<Template>>

    fun saveTemplate(template: Template): Completable

    fun deleteTemplate(templateId: String): Completable

}
