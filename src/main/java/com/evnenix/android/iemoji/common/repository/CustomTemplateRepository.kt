/*
 * Wraps a TemplateService so that its template calls do their work on the IO scheduler and deliver
 * results on the main thread. One shared instance is handed out through getInstance.
 */
package com.evnenix.android.iemoji.common.repository

import android.annotation.SuppressLint
import com.evnenix.android.iemoji.common.network.TemplateRepository
import com.evnenix.android.iemoji.common.network.service.TemplateService
import com.evnenix.android.iemoji.data.Template
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers

class CustomTemplateRepository private constructor(private val customTemplateService: TemplateService) {

    /**
     * Subscribers get the array or the error on the main thread, so they may update views
     * directly.
     */
    @SuppressLint("CheckResult")
    fun loadTemplates(): Single<Array<Template>> =
             customTemplateService.getTemplates().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * The empty error consumer does nothing, so a failed save still reaches the subscriber's error
     * handler and must be handled there; deleteTemplate below behaves the same.
     */
    @SuppressLint("CheckResult")
    fun addTemplate(template: Template): Completable = customTemplateService.saveTemplate(template).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(Functions.emptyConsumer())

    @SuppressLint("CheckResult")
    fun deleteTemplate(templateId: String): Completable = customTemplateService.deleteTemplate(templateId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(Functions.emptyConsumer())


    companion object {

        // Kept for the rest of the process once built; the companion is the only caller of the
        // private constructor.
        private var instance: CustomTemplateRepository? = null

        // Built lazily on the first call, with a new TemplateRepository.
        fun getInstance(): CustomTemplateRepository {
            if (instance == null) {
                synchronized(CustomTemplateRepository::class) {
                    instance = CustomTemplateRepository(TemplateRepository())
                }
            }
            return instance!!

        }
    }
}
