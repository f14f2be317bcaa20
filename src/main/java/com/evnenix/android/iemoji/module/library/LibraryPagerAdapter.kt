/*
 * Feeds a view pager from fragments kept in insertion order, with page titles held in a separate
 * list matched by position.
 */
package com.evnenix.android.iemoji.module.library

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class LibraryPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private var titles: MutableList<String>? = null
    private val fragments: MutableList<Fragment> = ArrayList()


    /**
     * FragmentPagerAdapter calls this only when its manager does not yet hold a fragment for the
     * position.
     */
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }

    fun setTitles(titles: Array<String>) {
        if (this.titles == null) {
            this.titles = ArrayList()
        }
        this.titles?.clear()
        this.titles?.addAll(titles)
    }


    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Positions past the end of the titles fall back to the base title, so the title count may
        // differ from the page count.
        if (titles != null && position < titles!!.size) {
            return titles!![position]
        }
        return super.getPageTitle(position)
    }


}
