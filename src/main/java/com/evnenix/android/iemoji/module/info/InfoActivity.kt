/*
 * Hosts the about, QA and contact screens in one container and swaps between them by tag.
 * Fragments are looked up in the fragment manager by tag and, when missing, built and added by
 * createFragment; then switchFragment hides one and shows the other in a second transaction.
 * switchFragment also marks DeferredFragment instances as shown or hidden and records the shown
 * one in visibleFragment. onBackPressed asks that fragment to dismiss itself before falling back
 * to the default back action.
 */
package com.evnenix.android.iemoji.module.info

import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.module.base.BaseActivity
import com.evnenix.android.iemoji.module.base.BaseFragment
import com.evnenix.android.iemoji.module.base.DeferredFragment
import com.evnenix.android.iemoji.module.info.about.AboutFragment
import com.evnenix.android.iemoji.module.info.contact.ContactFragment
import com.evnenix.android.iemoji.module.info.qa.QaFragment

class InfoActivity : BaseActivity() {

    private lateinit var aboutFragment: AboutFragment
    private lateinit var qaFragment: QaFragment
    private lateinit var contactFragment: ContactFragment

    /**
     * Holds the last DeferredFragment shown by switchFragment; nothing here clears it when a
     * non-deferred screen is shown.
     */
    private var visibleFragment: DeferredFragment? = null

    /**
     * These tags are used when adding fragments and also by the child fragments when they call
     * switchFragment.
     */
    companion object {
        val aboutTag = "about"
        val qaTag = "QA"
        val contactTag = "contact"
    }

    override fun getLayoutId() = R.layout.activity_info

    override fun loadData() {
    }

    override fun onBackPressed() {
        // apply returns the fragment, so the run branch runs only when visibleFragment is null;
        // otherwise the default back happens only when dismissIfShown returns false.
        visibleFragment?.apply {
            if (!this.dismissIfShown()) super.onBackPressed()
        } ?: run { super.onBackPressed() }
    }

    override fun initViews() {
        aboutFragment = AboutFragment()
        supportFragmentManager.beginTransaction().apply {
            add(R.id.myFragments, aboutFragment, aboutTag)
            replace(R.id.myFragments, aboutFragment)
            commit()
        }
    }

    /**
     * Example: the about screen's question entry calls switchFragment(qaTag, aboutTag); the first
     * time, no QA fragment exists, so one is created and added, marked shown and recorded, and the
     * about fragment is hidden. Tags outside the three companion values make createFragment return
     * null, and the !! below then throws.
     */
    fun switchFragment(showTag: String, hideTag: String) {
        val showFragment = supportFragmentManager.findFragmentByTag(showTag) ?: run { createFragment(showTag) }
        val hideFragment = supportFragmentManager.findFragmentByTag(hideTag) ?: run { createFragment(hideTag) }
        if (showFragment is DeferredFragment) {
            showFragment.setShown(true)
            visibleFragment = showFragment
        }

        if (hideFragment is DeferredFragment) {
            hideFragment.setShown(false)
        }
        supportFragmentManager.beginTransaction().apply {
            hide(hideFragment!!)
            show(showFragment!!)
            commit()
        }
    }

    /**
     * Replaces the lateinit field for the tag on each call and commits its add; unknown tags
     * return null.
     */
    private fun createFragment(tag: String): BaseFragment? {
        when (tag) {
            aboutTag -> {
                aboutFragment = AboutFragment()

                addFragment(aboutFragment, tag)
                return aboutFragment
            }
            qaTag    -> {
                qaFragment = QaFragment()

                addFragment(qaFragment, tag)
                return qaFragment
            }
            contactTag -> {
                contactFragment = ContactFragment()

                addFragment(contactFragment, tag)
                return contactFragment
            }
        }
        return null
    }

    private fun addFragment(fragment: BaseFragment, tag: String) {
        // Skips a second add of a fragment that is already attached.
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction().apply {
                add(R.id.myFragments, fragment, tag)
                commit()
            }
        }
    }

}
