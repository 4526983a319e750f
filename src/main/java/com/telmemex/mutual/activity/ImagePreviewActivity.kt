/*
 * Builds one ImageView per url on demand in the PagerAdapter, loads it with Glide and removes it
 * again in destroyItem. The entering shared-element transition is postponed until the pager has
 * laid out its pages.
 */
package com.telmemex.mutual.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.telmemex.mutual.R

/**
 * Pages through the "images" urls from "currentPosition"; each page carries its index as the
 * transition name, matching the shared element the caller started it with. A tap closes it.
 */
class ImagePreviewActivity : AppCompatActivity() {
    private val viewPager get() = findViewById<ViewPager>(R.id.viewPager)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)
        // A missing extra gives an empty pager.
        val images = intent.getStringArrayExtra("images") ?: arrayOf()
        // The enter transition waits until the pages exist, so the shared element can be found.
        supportPostponeEnterTransition()
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount() = images.size

            // instantiateItem returns the ImageView itself, so an identity check matches a page to
            // its view.
            override fun isViewFromObject(view: View, obj: Any) = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                ImageView(container.context).apply {
                    // The names "0", "1" and so on must equal the ones the caller gave its
                    // thumbnails, or the transition finds no element.
                    transitionName = position.toString()
                    setOnClickListener { supportFinishAfterTransition() }
                    container.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    Glide.with(this).load(images[position]).fitCenter().into(this)
                }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        viewPager.currentItem = intent.getIntExtra("currentPosition", 0)
        // Posting waits for the pager's layout, which comes after the current item is set.
        viewPager.post { supportStartPostponedEnterTransition() }
    }
}
