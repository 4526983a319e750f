/*
 * Feeds a ViewPager one MutualListFragment per MomentType, in list order, titled with the type's
 * name. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the page on screen. getItem builds a
 * new fragment when the pager has none cached for that position.
 */
package com.telmemex.mutual.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.telmemex.mutual.model.MomentType

class ViewPagerAdapter(fm: FragmentManager, val types: List<MomentType>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return MutualListFragment(types[position])
    }

    override fun getCount(): Int {
        return types.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return types[position].name
    }
}
