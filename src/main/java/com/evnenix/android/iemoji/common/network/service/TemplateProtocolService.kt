/*
 * Declares access to template protocols: a synchronous map lookup, plus Rx calls that save a list
 * and fetch one page.
 */
package com.evnenix.android.iemoji.common.network.service

import com.evnenix.android.iemoji.data.TemplateProtocol
import io.reactivex.Single

interface TemplateProtocolService {

    fun getTemplateProtocolMap(): Map<String, TemplateProtocol>

    fun saveTemplateProtocols(list: List<TemplateProtocol>): Single<List<TemplateProtocol>>

    fun getTemplateProtocolPage(page: Int, size: Int): Single<Array<TemplateProtocol>>

}
