/*
 * Over 200 ms, grows the tab for the newly selected ViewPager page to 1.3x and shrinks the
 * previously selected tab back to 1.0x. The index of the last selected page is kept so each page
 * change restores exactly one tab.
 */
package com.telmemex.mutual.helper

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

class TabLayoutAnimator(
    private val fragment: Fragment,
    private val tabLayout: TabLayout
) {

    /**
     * Starts at 0, so the first page change shrinks tab 0.
     */
    private var lastSelectedTabPosition = 0

    fun attachTo(viewPager: ViewPager) {
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                animateTabDown(lastSelectedTabPosition)
                animateTabUp(position)
                lastSelectedTabPosition = position
            }
        })
    }

    fun animateTabUp(position: Int = 0) {
        // Growing is skipped while the fragment is hidden. Shrinking has no such check.
        if (!fragment.isVisible) {
            return
        }
        // The tab views are children of the TabLayout's first child, indexed by position.
        val tabViewGroup = tabLayout.getChildAt(0) as ViewGroup
        val selectedTab = tabViewGroup.getChildAt(position)
        selectedTab.animate().setDuration(200).scaleX(1.3f).scaleY(1.3f).start()
    }

    fun animateTabDown(position: Int) {
        val tabViewGroup = tabLayout.getChildAt(0) as ViewGroup
        val selectedTab = tabViewGroup.getChildAt(position)
        selectedTab.animate().setDuration(200).scaleX(1.0f).scaleY(1.0f).start()
    }
}
