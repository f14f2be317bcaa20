/*
 * Hosts a two-page library, templates then works, in a CustomViewPager whose tabs take their
 * titles from LibraryPagerAdapter. initViews sets the two lateinit page fields that loadData's
 * listeners, the page listener and onBackPressed all read, so it must run first. A page's
 * selection is cleared when the other page is selected, when colayout or the toolbar is tapped, or
 * by back before the activity closes. A media pick that returns with REQUEST_CHOOSE_MEDIA opens
 * CutVideoActivity.
 */
package com.evnenix.android.iemoji.module.library

import android.app.Dialog
import android.content.Intent
import android.support.v4.view.ViewPager
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.module.base.BaseActivity
import com.evnenix.android.iemoji.module.editvideo.CutVideoActivity
import com.evnenix.android.iemoji.module.library.customtemplate.MyTemplateFragment
import com.evnenix.android.iemoji.module.library.work.WorkFragment
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.widget.MediaTypeBottomSheet
import com.zhihu.matisse.Matisse
import kotlinx.android.synthetic.main.activity_library.*

class LibraryActivity : BaseActivity() {

    private lateinit var myTemplateFragment: MyTemplateFragment
    private lateinit var myWorkFragment: WorkFragment

    private var dialog: Dialog? = null

    private lateinit var fragmentPageAdapter: LibraryPagerAdapter

    // The bottom sheet is built once on first use and then reused, with this activity set as its
    // owner.
    fun showTemplateDialog() {
        if (dialog == null) {
            dialog = MediaTypeBottomSheet(this)
            dialog!!.ownerActivity = this
        }
        dialog!!.show()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_library
    }

    override fun initViews() {

        // A recreated activity's pager shows the pages it restored, so the fields name those.
        myTemplateFragment = supportFragmentManager.fragments.filterIsInstance<MyTemplateFragment>().firstOrNull() ?: MyTemplateFragment()
        myWorkFragment = supportFragmentManager.fragments.filterIsInstance<WorkFragment>().firstOrNull() ?: WorkFragment()

        // Pages are added in title order, so position 0 is templates and position 1 is works.
        fragmentPageAdapter = LibraryPagerAdapter(supportFragmentManager)
        val titles = arrayOf(getString(R.string.template), getString(R.string.works))
        fragmentPageAdapter.setTitles(titles)
        fragmentPageAdapter.addFragment(myTemplateFragment)
        fragmentPageAdapter.addFragment(myWorkFragment)
        findViewById<CustomViewPager>(R.id.viewPager).apply {
            adapter = fragmentPageAdapter
            tabs.setupWithViewPager(this)
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    // Position 1 gives the works page, which is not the template page, so
                    // templates are cleared; position 0 fails the first test and falls to the else
                    // branch, which clears works.
                    val item = fragmentPageAdapter.getItem(position)
                    // Clear the selection of the page that is no longer shown
                    if (item != myTemplateFragment) {
                        myTemplateFragment.clearSelectedTemplates()
                    } else if (item != myWorkFragment) {
                        myWorkFragment.clearSelection()
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            })
        }
    }

    override fun loadData() {
        exit.setOnClickListener{ onBackPressed() }
        choose_template.setOnClickListener { showTemplateDialog() }
        // Taps on colayout clear only the selection of the page now shown; the toolbar listener
        // below does the same.
        colayout.setOnClickListener {
            val currentItem = viewPager.currentItem
            when (fragmentPageAdapter.getItem(currentItem)) {
                myTemplateFragment -> myTemplateFragment.clearSelectedTemplates()
                myWorkFragment -> myWorkFragment.clearSelection()
                else -> {}
            }
        }
        toolbar.setOnClickListener {
            val currentItem = viewPager.currentItem
            when (fragmentPageAdapter.getItem(currentItem)) {
                myTemplateFragment -> myTemplateFragment.clearSelectedTemplates()
                myWorkFragment -> myWorkFragment.clearSelection()
                else -> {}
            }
        }
    }

    override fun onBackPressed() {
        // A true result ends the back press here, so back first clears a works selection, then a
        // template selection, and closes the activity only when both return false.
        if(myWorkFragment.clearSelection()){
            return
        }
        if (myTemplateFragment.clearSelectedTemplates()) {
            return
        }
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CHOOSE_MEDIA && resultCode == RESULT_OK) {
            val selected = Matisse.obtainResult(data)
            LogUtil.debug(TAG, "selected:$selected")
            if (selected != null) {
                val intent = Intent(this, CutVideoActivity::class.java)
                // Only the first picked item's URI is passed on, as a string under video_uri.
                intent.putExtra("video_uri", selected[0].toString())
                startActivity(intent)
            }
        }
    }

    fun setChooseButtonVisible(visible: Boolean) {
        if (visible) {
            // Safe calls make this do nothing while the view is not available.
            choose_template?.show()
        } else {
            choose_template?.hide()
        }
    }

    companion object {
        private const val TAG = "LibraryActivity"
        const val REQUEST_CHOOSE_MEDIA = 1
    }

}
