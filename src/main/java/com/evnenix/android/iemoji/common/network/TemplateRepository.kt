/*
 * Mirrors the template table in memory as a list and as a map keyed by templateId. init loads the
 * rows once, and saveTemplate and deleteTemplate chain on init so that both caches exist before
 * they change them. A delete also removes the four files named after the id.
 */
package com.evnenix.android.iemoji.common.network

import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.common.network.service.TemplateService
import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.database.TemplateDatabase
import com.evnenix.android.iemoji.util.FileUtil
import com.evnenix.android.iemoji.util.PathUtil
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class TemplateRepository : TemplateService {
    private var templatesCache: Single<Array<Template>>? = null
    private var templateList: MutableList<Template>? = null
    private val dao = TemplateDatabase.getInstance(IEmojiApp.context).templateDao()
    private val templateMap = ConcurrentHashMap<String, Template>()

    private fun init(): Single<Array<Template>> {
        templateList?.let {
            return Single.just(it.toTypedArray())
        }
        // Until the first load completes, callers reuse this Single. It is not cached, so each
        // subscription runs the query again.
        if (templatesCache == null) {
            templatesCache = dao.getAll()
                    .subscribeOn(Schedulers.io())
                    .map { templates ->
                        templateList = Collections.synchronizedList(mutableListOf(*templates))
                        for (t in templates) {
                            // A template without an id is listed but not mapped, as in saveTemplate.
                            t.templateId?.let { templateMap[it] = t }
                        }
                        templates
                    }
        }
        return templatesCache!!
    }

    override fun getTemplates(): Single<Array<Template>> = init()

    override fun saveTemplate(template: Template): Completable {
        return init().map {
            // Once templateList exists, init returns Single.just with no scheduler, so this insert
            // runs on the subscribing thread.
            dao.insert(template)
            templateList?.add(template)
            val templateId = template.templateId
            if (templateId != null)
                templateMap[templateId] = template
            return@map template
        }.ignoreElement()
    }

    override fun deleteTemplate(templateId: String): Completable {
        return init().map {
            dao.deleteById(templateId)
            // The list entry is found through the map, so this must come before the map removal. A
            // template without an id stays in the list.
            templateList?.remove(templateMap[templateId])
            templateMap.remove(templateId)
            FileUtil.deleteFile(PathUtil.getTemplatePath("$templateId.mp4"))
            FileUtil.deleteFile(PathUtil.getTemplatePath("$templateId.ass"))
            FileUtil.deleteFile(PathUtil.getTemplatePath("${templateId}_image.png"))
            FileUtil.deleteFile(PathUtil.getTemplatePath("${templateId}_preview.gif"))
        }.ignoreElement()
    }

}
