/*
 * Shows question-and-answer pairs from InformationRepository in a RecyclerView. initViews attaches
 * an empty QuestionAdapter and keeps it in a field, then loads the questions and wires the back
 * button. Loading shows any cached results, then replaces them on the main thread with each
 * fetched result.
 */
package com.evnenix.android.iemoji.module.info.qa

import android.annotation.SuppressLint
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.common.repository.InformationRepository
import com.evnenix.android.iemoji.module.base.DeferredFragment
import com.evnenix.android.iemoji.module.info.InfoActivity
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Question list shown inside InfoActivity; both onDismiss and the back button ask the activity to
 * switch between the about and qa tags.
 */
class QaFragment : DeferredFragment() {

    /**
     * Null until initViews runs, so the safe calls in loadQuestions do nothing if the list has not
     * been built yet.
     */
    private var adapter: QuestionAdapter? = null

    override fun getLayoutId() = R.layout.fragment_qa

    override fun onDismiss() {
        (activity as InfoActivity).switchFragment(InfoActivity.aboutTag, InfoActivity.qaTag)
    }

    override fun initViews() {
        requireView().findViewById<RecyclerView>(R.id.questions).apply {
            layoutManager = LinearLayoutManager(requireContext())
            // Inside apply the bare name is the RecyclerView's adapter, so the fragment's own
            // field is set through the qualified this.
            adapter = QuestionAdapter(mutableListOf())
                    .also { this@QaFragment.adapter = it }
        }
        // Must run after the adapter field is set; if it ran earlier, every setQuestions call
        // would be skipped.
        loadQuestions()
        bindBackButton()
    }

    @SuppressLint("CheckResult")
    private fun loadQuestions() {
        val repo = InformationRepository.instance
        // Show cached questions first, then refresh them from the repository
        repo.getCachedInformation()?.results?.let { adapter?.setQuestions(it) }
        repo.fetchInformation()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A result whose results are null leaves the current list as it is.
                    it.results?.let { adapter?.setQuestions(it) }
                }, {
                    // A failed fetch is reported only when nothing cached is on screen; the toast
                    // uses the error's message, or the fetch_error string when it has none.
                    if (repo.getCachedInformation() == null) {
                        showToast(it.message ?: IEmojiApp.context.getString(R.string.fetch_error))
                    }
                })
    }

    private fun bindBackButton() {
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            (activity as InfoActivity).switchFragment(InfoActivity.aboutTag, InfoActivity.qaTag)
        }
    }


}
