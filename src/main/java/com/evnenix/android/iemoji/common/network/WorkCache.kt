/*
 * Caches saved works in memory, keyed by GIF path, on top of a database DAO. Every public call
 * first goes through loadWorks. That loads the rows once, keeping only works whose GIF file still
 * exists, and later calls use workList and gifUrlMap. Adding a work writes it to the DAO, the list
 * and the map. Removing one deletes it from all three and from disk.
 */
package com.evnenix.android.iemoji.common.network

import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.data.WorkInfo
import com.evnenix.android.iemoji.database.WorkDataBase
import com.evnenix.android.iemoji.util.FileUtil
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class WorkCache {

    private val dao = WorkDataBase.getInstance(IEmojiApp.context).workDao()

    /**
     * Stays null until the first load's map runs. Once set, loadWorks skips the database entirely.
     */
    private var workList: MutableList<WorkInfo>? = null

    /**
     * Created at most once per cache, so callers that arrive before the first load finishes share
     * the same Single.
     */
    private var initObservable: Single<Array<WorkInfo>>? = null

    private val gifUrlMap = ConcurrentHashMap<String, WorkInfo>()

    fun getWorks(): Single<Array<WorkInfo>> {
        return loadWorks()
    }

    /**
     * Runs the insert on io for the first load. Afterwards Single.just has no subscribeOn, so the
     * insert runs on the subscriber's thread.
     */
    fun addWork(workInfo: WorkInfo): Completable {
        return loadWorks().map {
            dao.insert(workInfo)
            workList?.add(workInfo)
            workInfo.gifUrl?.also {
                gifUrlMap[it] = workInfo
            }
            workInfo
        }.ignoreElement()
    }

    fun removeWork(gifUrl: String): Completable {
        return loadWorks().map {
            dao.deleteByGifUrl(gifUrl)
            // The image file is deleted and the list entry removed only when the GIF path is in
            // the map.
            gifUrlMap[gifUrl]?.let {
                it.imgUrl?.let {
                    FileUtil.deleteFile(it)
                }
                workList?.remove(it)
            }
            gifUrlMap.remove(gifUrl)
            // The GIF file is deleted even if no cached work referred to it.
            FileUtil.deleteFile(gifUrl)
        }.ignoreElement()
    }

    fun hasWork(gifUrl: String): Single<Boolean> {
        // Works dropped at load because their GIF was missing count as absent, even though their
        // rows remain in the database.
        return loadWorks().map { gifUrlMap.containsKey(gifUrl) }
    }

    private fun loadWorks(): Single<Array<WorkInfo>> {
        val list = workList
        if (list != null) {
            // Returns a snapshot copy. Later adds or removes do not change arrays already handed
            // out.
            return Single.just(list.toTypedArray())
        }

        if (initObservable == null) {
            initObservable = dao.getAll()
                    .subscribeOn(Schedulers.io())
                    .map {
                        // Only keep works whose GIF is still on disk
                        val aliveWorks = it.filter {
                            // Works with no GIF path or a deleted file are left out of the cache
                            // but not deleted from the DAO.
                            it.gifUrl != null && File(it.gifUrl).exists()
                        }

                        workList = Collections.synchronizedList(aliveWorks)

                        aliveWorks.forEach {
                            gifUrlMap[it.gifUrl!!] = it
                        }
                        aliveWorks.toTypedArray()
                    }
        }

        return initObservable!!
    }
}
