/*
 * Keeps an in-memory copy of template protocols that is loaded from the database on the first save
 * or page request, then merges incoming protocols into it. The list keeps stored order for paging,
 * and the map gives lookup by templateId. The init step fills both, and saves update both
 * together. A save writes only new or changed protocols back to the database. When a protocol's
 * subtitle or video URL changes, the save first deletes the cached file for the old URL.
 */
package com.evnenix.android.iemoji.common.network

import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.common.network.service.TemplateProtocolService
import com.evnenix.android.iemoji.data.TemplateProtocol
import com.evnenix.android.iemoji.database.TemplateProtocolDatabase
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.PathUtil
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File

class LocalTemplateProtocolService : TemplateProtocolService {

    private val tag = "LocalProtocolService"

    private val database = TemplateProtocolDatabase.getInstance(IEmojiApp.context).protocolDao()

    /**
     * Assigned only inside initObservable's map, so reading it before init has run throws.
     */
    private lateinit var templateProtocols: MutableList<TemplateProtocol>

    private val templateMap = HashMap<String, TemplateProtocol>()

    private var inited = false

    /**
     * The map emits Unit, which callers ignore. If two rows share a templateId, the later one wins
     * in templateMap but both stay in the list.
     */
    private val initObservable = database.getAll()
            .subscribeOn(Schedulers.io())
            .map {
                templateProtocols = it.toMutableList()
                templateProtocols.forEach {
                    templateMap[it.templateId!!] = it
                }
                inited = true
            }

    /**
     * Returns the live map, which is empty until a save or page request has completed init.
     */
    override fun getTemplateProtocolMap(): Map<String, TemplateProtocol> {
        return templateMap
    }

    override fun saveTemplateProtocols(list: List<TemplateProtocol>): Single<List<TemplateProtocol>> {
        val toUpdate = mutableListOf<TemplateProtocol>()

        // Single.just(Any()) only gives flatMap a value to chain from when the data is already
        // loaded.
        val initialSource = if (!inited) initObservable else Single.just(Any())

        return initialSource.flatMap {
            Single.create<List<TemplateProtocol>> {
                list.forEach {
                    // Checked before the map is updated below, so a new id takes the add branch
                    // and not the replace branch.
                    val contains = templateMap.containsKey(it.templateId!!)
                    val needUpdate = replaceIfChanged(it)

                    if (!contains || needUpdate) {
                        toUpdate.add(it)
                        templateMap[it.templateId!!] = it
                        if (!contains) {
                            templateProtocols.add(it)
                        } else {
                            // Replaces in place so an updated protocol keeps its position in the
                            // pages.
                            val newIndex = templateProtocols.indexOfFirst { p -> p.templateId == it.templateId }
                            templateProtocols[newIndex] = it
                        }
                    }
                }

                // Only new or changed protocols are written, but the whole input list is emitted.
                database.insertAll(toUpdate)
                it.onSuccess(list)
            }.subscribeOn(Schedulers.io())
        }
    }

    override fun getTemplateProtocolPage(page: Int, size: Int): Single<Array<TemplateProtocol>> {
        // After init, the body reads the field and not the emitted value, so both sources work the
        // same way.
        val initialSource = if (!inited) initObservable else Single.just(templateProtocols).subscribeOn(Schedulers.io())

        return initialSource.map {
            // Pages are 1-based. With 25 items and size 10, page 3 gives 20..25, and page 4
            // clamps start 30 to 25, giving an empty array.
            val start = (page - 1) * size
            val end = if (page * size > templateProtocols.size) {
                templateProtocols.size
            } else {
                page * size
            }
            templateProtocols.subList(if (start > end) end else start, end).toTypedArray()
        }
    }

    // Drops cached files whose source URL changed and reports whether the stored protocol differs.
    private fun replaceIfChanged(newProtocol: TemplateProtocol): Boolean {
        // Unknown ids return false here. The caller treats them as new through its own containsKey
        // check.
        val oldProtocol = templateMap[newProtocol.templateId!!] ?: return false

        if (oldProtocol.subtitlesUrl != newProtocol.subtitlesUrl) {
            // The path is derived from the old protocol, so the stale file for the previous URL is
            // the one removed.
            File(PathUtil.getAssFilePath(oldProtocol)).takeIf { it.exists() }?.delete()
            LogUtil.debug(tag, "update subtitle")
        }

        if (oldProtocol.videoUrl != newProtocol.videoUrl) {
            File(PathUtil.getTemplateFilePath(oldProtocol)).takeIf { it.exists() }?.delete()
            LogUtil.debug(tag, "update video")
        }

        // Relies on TemplateProtocol's equals, so a change to any compared field counts as an
        // update.
        return oldProtocol != newProtocol
    }
}
