/*
 * Wraps WorkCache, whose WorkInfo entries are identified by their GIF URL, and adds IO scheduling
 * to its calls.
 */
package com.evnenix.android.iemoji.common.repository

import android.annotation.SuppressLint
import com.evnenix.android.iemoji.common.network.WorkCache
import com.evnenix.android.iemoji.data.WorkInfo
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers

class WorkInfoRepository private constructor(private val workCache: WorkCache) {

    /**
     * There is no observeOn, so the array arrives off the main thread and callers must switch
     * threads before updating views.
     */
    @SuppressLint("CheckResult")
    fun loadWorkInfos(): Single<Array<WorkInfo>> =
            workCache.getWorks().subscribeOn(Schedulers.io())


    /**
     * Add and delete answer on the main thread; the empty error consumer leaves errors to the
     * subscriber.
     */
    @SuppressLint("CheckResult")
    fun addWork(workInfo: WorkInfo): Completable = workCache.addWork(workInfo).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(Functions.emptyConsumer())

    @SuppressLint("CheckResult")
    fun deleteWork(gifUrl: String): Completable = workCache.removeWork(gifUrl).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(Functions.emptyConsumer())

    /**
     * No schedulers are applied, so the lookup runs on whichever thread subscribes.
     */
    fun hasWork(gifUrl: String): Single<Boolean> = workCache.hasWork(gifUrl)


    companion object {

        // Kept for the process lifetime once built.
        private var instance: WorkInfoRepository? = null

        fun getInstance(): WorkInfoRepository {
            if (instance == null) {
                synchronized(WorkInfoRepository::class) {
                    instance = WorkInfoRepository(WorkCache())
                }
            }
            return instance!!

        }
    }
}
