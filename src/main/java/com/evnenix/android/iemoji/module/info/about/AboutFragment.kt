/*
 * Builds the about screen: it fills the version label, draws a red dot on the update entry when
 * UpdateManager reports a newer version, and wires each entry to its action. The question and
 * contact entries cast the host to InfoActivity and ask it to switch fragments, so this fragment
 * must be hosted there. The back entry finishes the activity, and the comment entry opens
 * FeedbackActivity.
 */
package com.evnenix.android.iemoji.module.info.about

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.common.update.UpdateManager
import com.evnenix.android.iemoji.module.base.BaseFragment
import com.evnenix.android.iemoji.module.feedback.FeedbackActivity
import com.evnenix.android.iemoji.module.info.InfoActivity
import com.evnenix.android.iemoji.widget.CircleTextView

class AboutFragment : BaseFragment() {


    override fun initViews() {
        //Version
        requireView().findViewById<TextView>(R.id.version_text).text = "v2.1.6"
        //New Version
        requireView().findViewById<CircleTextView>(R.id.check_new_version).drawRedDot = UpdateManager.hasNewVersion()

        bindClickListeners()
    }

    private fun bindClickListeners() {
        requireView().findViewById<CircleTextView>(R.id.check_new_version).setOnClickListener {
            // The update state is checked again on each click, so the dialog or toast reflects the
            // state at click time, not when the dot was drawn; context!! throws if the fragment is
            // detached.
            if (UpdateManager.hasNewVersion()) {
                UpdateManager.showUpdateDialog(context!!)
            } else {
                val alreadyNewVersion = getString(R.string.already_new_version)
                showToast(alreadyNewVersion)
            }
        }

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener(View.OnClickListener {
            // Does nothing when the fragment has no host activity.
            activity?.apply {
                finish()
            }
        })
        requireView().findViewById<CircleTextView>(R.id.common_question).setOnClickListener(View.OnClickListener {
            (activity as InfoActivity).switchFragment(InfoActivity.qaTag, InfoActivity.aboutTag)
        })
        requireView().findViewById<CircleTextView>(R.id.contact_us).setOnClickListener(View.OnClickListener {
            (activity as InfoActivity).switchFragment(InfoActivity.contactTag, InfoActivity.aboutTag)
        })
        requireView().findViewById<CircleTextView>(R.id.give_comment).setOnClickListener {
            activity?.apply {
                startActivity(Intent(activity, FeedbackActivity::class.java))
            }
        }
    }

    override fun getLayoutId() = R.layout.fragment_about

    override fun onDestroyView() {
        super.onDestroyView()

    }



}
