/*
 * Shows the brief introduction and contact details, first from InformationRepository's cache and
 * then from a fresh fetch delivered on the main thread. A failed fetch shows a toast only when no
 * cached copy exists, so a screen that already has cached text stays silent. The back button and
 * onDismiss both return to the about screen through InfoActivity.switchFragment, which requires
 * that host.
 */
package com.evnenix.android.iemoji.module.info.contact

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.common.repository.InformationRepository
import com.evnenix.android.iemoji.data.InformationProtocol
import com.evnenix.android.iemoji.module.base.DeferredFragment
import com.evnenix.android.iemoji.module.info.InfoActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ContactFragment : DeferredFragment() {

    private var disposable: Disposable? = null

    /**
     * Performs the same return to the about screen as the back button.
     */
    override fun onDismiss() {
        (activity as InfoActivity).switchFragment(InfoActivity.aboutTag, InfoActivity.contactTag)
    }

    override fun initViews() {
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener(View.OnClickListener {
            (activity as InfoActivity).switchFragment(InfoActivity.aboutTag, InfoActivity.contactTag)
        })
        loadInformation()
    }

    /**
     * The Disposable is kept so onDestroyView can stop a fetch that is still running.
     */
    @SuppressLint("CheckResult")
    private fun loadInformation() {
        val informationRepository = InformationRepository.instance
        val localInformation = informationRepository.getCachedInformation()
        // With no cache, the views keep their layout text until the fetch returns.
        localInformation?.apply {
            requireView().findViewById<TextView>(R.id.brief_intro).text = this.information.who_we_are
            requireView().findViewById<TextView>(R.id.contact_info).text = this.information.contact_us
        }
        disposable = informationRepository.fetchInformation()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onInformation(it) },
                { onError(informationRepository, it) }
            )
    }

    private fun onInformation(informationProtocol: InformationProtocol?) {
        informationProtocol?.let {
            // A null protocol or null information leaves the current text, such as the cached
            // copy, in place.
            val information = informationProtocol.information ?: return
            requireView().findViewById<TextView>(R.id.brief_intro).text = information.who_we_are
            requireView().findViewById<TextView>(R.id.contact_info).text = information.contact_us
        }
    }

    private fun onError(informationRepository: InformationRepository, throwable: Throwable) {
        if (informationRepository.getCachedInformation() == null) {
            // Falls back to the localized fetch_error text when the throwable has no message.
            showToast(throwable.message ?: IEmojiApp.context.getString(R.string.fetch_error))
        }
    }

    override fun getLayoutId() = R.layout.fragment_contact

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the fetch so its callback cannot call requireView after the view is gone, where
        // requireView would throw.
        disposable?.dispose()
    }

}
