/*
 * Hosts a ViewPager with one tab per moment type, filled from a list of MomentType fetched from
 * the server. onCreate builds the pager adapter over the types list. onViewCreated attaches that
 * adapter to the pager and tab layout and creates the TabLayoutAnimator, then requests the types
 * only while the list is still empty. When the request succeeds, the types are appended, the
 * adapter is notified, the pager moves to any type whose sort is -1, and the tabs are animated.
 * When it fails, the message is shown as a toast.
 */
package com.telmemex.mutual.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.helper.TabLayoutAnimator
import com.telmemex.mutual.model.MomentType

class MutualMasterFragment : Fragment() {

    private lateinit var viewPagerAdapter: ViewPagerAdapter
    /**
     * Kept in the fragment rather than the view, so if the view is recreated the list is still
     * filled and the fetch is skipped.
     */
    private var types: MutableList<MomentType> = mutableListOf()
    /**
     * Set in onViewCreated before loadDataAndRefresh runs, so the fetch callback can use it.
     */
    private lateinit var tabLayoutAnimator: TabLayoutAnimator

    private val viewPager: ViewPager
        get() = requireView().findViewById<ViewPager>(R.id.viewPager)

    private val tabLayout: TabLayout
        get() = requireView().findViewById<TabLayout>(R.id.tabLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewPagerAdapter = ViewPagerAdapter(childFragmentManager, types)
    }

    private fun loadDataAndRefresh() {
        MomentType.getAll { ok, wrapper, msg ->
            if (ok) wrapper?.let {
                it.list?.let {
                    // The list is appended to rather than replaced; this is safe to do because the
                    // fetch only starts while types is empty.
                    types.addAll(it)
                    viewPagerAdapter.notifyDataSetChanged()
                    // 如果有默认显示的列表，就切换之
                    it.forEachIndexed { index, item ->
                        if (item.sort == -1) {
                            // Every matching type makes this call, so when several types have sort
                            // -1 the last of them stays selected.
                            viewPager.setCurrentItem(index, true) // 参数2为true表示进行切换动画
                        }
                    }
                    tabLayoutAnimator.animateTabUp()
                }
            } else {
                toast(msg)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mutual_master, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewPager.adapter = viewPagerAdapter
        tabLayout.setupWithViewPager(viewPager)

        tabLayoutAnimator = TabLayoutAnimator(this, tabLayout).apply { attachTo(viewPager) }

        // 分类尚未加载时才请求
        if (types.isEmpty()) {
            loadDataAndRefresh()
        }
    }
}
