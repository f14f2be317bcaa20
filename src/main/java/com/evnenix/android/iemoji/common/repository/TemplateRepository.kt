/*
 * Serves template protocols and built Template objects. When online, fetchTemplates pages through
 * the remote service and saves each page to the local service; when offline, it reads pages from
 * the local service. getTemplate builds Template objects from the local protocol map and caches
 * them by id.
 */
package com.evnenix.android.iemoji.common.repository

import android.annotation.SuppressLint
import com.evnenix.android.iemoji.common.network.LocalTemplateProtocolService
import com.evnenix.android.iemoji.common.network.RemoteProtocolService
import com.evnenix.android.iemoji.common.network.service.TemplateProtocolService
import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.data.TemplateProtocol
import com.evnenix.android.iemoji.util.NetworkUtil
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

class TemplateRepository private constructor(private val remoteService: RemoteProtocolService, private val localService: TemplateProtocolService) {

    // Offline: read the local page; online: fetch remotely and store the result locally
    @SuppressLint("CheckResult")
    fun fetchTemplates(page: Int, size: Int): Single<Array<TemplateProtocol>> = if (!NetworkUtil.getNetworkState().isConnected) {
        localService.getTemplateProtocolPage(page, size)
    } else {
        remoteService.fetchTemplatePage(page, size)
                .flatMap { localService.saveTemplateProtocols(it.asList()) }
                .map(TemplateListMapper)
                .subscribeOn(Schedulers.io())
    }

    /**
     * Template objects keyed by template id; getTemplate reuses an entry only while its protocol
     * equals the current local one.
     */
    private val templateCache = HashMap<String, Template>()

    private object TemplateListMapper : Function<List<TemplateProtocol>, Array<TemplateProtocol>> {
        override fun apply(t: List<TemplateProtocol>): Array<TemplateProtocol> {
            return t.toTypedArray()
        }

    }


    fun getTemplateProtocol(templateId: String) = localService.getTemplateProtocolMap()[templateId]


    /**
     * Returns null when the id is in neither the cache nor the local map. Otherwise it returns the
     * cached Template, rebuilt first when the local protocol no longer equals the cached one's.
     */
    fun getTemplate(templateId: String): Template? {
        if (templateCache[templateId] == null) {
            //cache has no target
            val protocol = getTemplateProtocol(templateId)
            if (protocol == null) {
                //local service has no target
                return null
            } else {
                templateCache[templateId] = Template(protocol)
            }
        } else if (templateCache[templateId]?.protocol != getTemplateProtocol(templateId)) {
            //cache has target but not equal,reset cache
            templateCache[templateId] = Template(getTemplateProtocol(templateId)!!)
        }

        return templateCache[templateId]
    }

    companion object {

        private val TAG = "TemplateRepository"
        val instance = TemplateRepository(RemoteProtocolService.createService(), LocalTemplateProtocolService())
    }

}
