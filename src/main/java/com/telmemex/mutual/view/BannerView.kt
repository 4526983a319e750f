/*
 * Shows a list of items as a swipeable, self-advancing image carousel with a "current / total"
 * label in the bottom-end corner. Setting items makes the adapter rebuild every page, then
 * restarts autoplay. Autoplay is a CountDownTimer whose ticks move the pager to the last page and
 * back to the first. Attaching and detaching resume and cancel that timer, and the looping flag
 * records whether it should run.
 */
package com.telmemex.mutual.view

import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.telmemex.mutual.R

class BannerView<T : BannerView.Item> : FrameLayout {

    /**
     * Default methods let an item supply only what it needs; the banner reads imageUrl and isVideo
     * and hands the item back through onClickItem.
     */
    interface Item {
        fun imageUrl(): String = ""
        fun isVideo(): Boolean = false
        fun videoUrl(): String = ""
        fun id(): String = ""
    }

    /**
     * True while autoplay is wanted, even after detaching has cancelled the timer; stop() is what
     * clears it.
     */
    private var looping = false

    private val dp48 = ConvertUtils.dp2px(48F)

    private lateinit var indicatorView: TextView

    /**
     * Optional; pages check isInitialized, so clicks before it is set are ignored.
     */
    lateinit var onClickItem: (index: Int, item: T) -> Unit

    private var countDownTimer: CountDownTimer? = null

    /**
     * The initial value goes straight to the backing field, so this setter, which touches
     * viewPager, does not run during construction.
     */
    var items: List<T> = listOf<T>()
        set(value) {
            field = value

            viewPager.adapter?.notifyDataSetChanged()
            stop()
            start()
        }

    /**
     * Autoplay direction: true moves to higher indices, false to lower.
     */
    private var showNext = true

    inner class ViewPagerAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

        override fun getCount(): Int = items.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = FrameLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }

            ImageView(item.context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP

                Glide.with(context)
                    .load(items[position].imageUrl())
                    .into(this)

                item.addView(this)
            }

            // Video items only add a 48 dp play icon centred over the picture.
            if (items[position].isVideo()) {
                ImageView(item.context).apply {
                    layoutParams =
                        FrameLayout.LayoutParams(dp48, dp48, Gravity.CENTER)

                    setImageResource(R.drawable.ic_play_circle_outline_white_48dp)

                    item.addView(this)
                }
            }

            item.setOnClickListener {
                // position is fixed when the page is built; pages are rebuilt on each change of
                // items, so it matches the list.
                if (::onClickItem.isInitialized) onClickItem(position, items[position])
            }

            container.addView(item)
            return item
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        /** Every page is made again on a change of items, so no page keeps an old picture. */
        override fun getItemPosition(obj: Any): Int = POSITION_NONE
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    private lateinit var viewPager: ViewPager

    init {
        viewPager = ViewPager(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            adapter = ViewPagerAdapter()
            // A swipe by hand updates the label too.
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                // indicatorView is assigned further down this init block; the listener reads it
                // only when called.
                override fun onPageSelected(position: Int) {
                    indicatorView.text = "${position + 1} / ${items.size}"
                }
            })

            this@BannerView.addView(this)
        }


        indicatorView = TextView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.END
            ).apply {
                val margin = ConvertUtils.dp2px(8F)
                setMargins(margin, margin, margin, margin)
            }
            val hPadding = ConvertUtils.dp2px(8F)
            val vPadding = hPadding / 2
            setPadding(hPadding, vPadding, hPadding, vPadding)
            setTextColor(Color.WHITE)

            setBackgroundResource(R.drawable.banner_indicator_bg)

            text = "0 / 0"

            addView(this)
        }

        // Construction already schedules autoplay, so a banner starts looping without a call from
        // its owner.
        start()
    }

    override fun onAttachedToWindow() {
        Log.d("BannerView", "onAttachedToWindow")
        super.onAttachedToWindow()

        // Detaching cancels the timer but leaves looping set, so autoplay resumes only if it was
        // running before.
        if (looping) {
            startInternal()
        }
    }

    override fun onDetachedFromWindow() {
        Log.d("BannerView", "onDetachedFromWindow")
        super.onDetachedFromWindow()

        countDownTimer?.cancel()
        // Nulling the timer lets startInternal build a new one on reattach, since it returns while
        // one exists.
        countDownTimer = null
    }

    private fun startInternal() {
        // A single item never autoplays, and while a timer exists a further call returns, so
        // repeated start() calls leave at most one timer.
        if (items.size == 1) return
        if (countDownTimer != null) return

        looping = true

        countDownTimer = object :
            CountDownTimer(Long.MAX_VALUE, 4000L) {
            override fun onFinish() {
                start()
            }

            override fun onTick(millisUntilFinished: Long) {
                // Page forward to the last item, then backward to the first, and repeat
                var nextIndex: Int
                // With 3 items pages go 0, 1, 2; at 2 the next index 3 is out of range, so it
                // turns to 1 and flips direction, then 0, where -1 turns to 1 again: 0, 1, 2, 1,
                // 0, 1, and so on.
                if (showNext) {
                    nextIndex = viewPager.currentItem + 1
                    if (nextIndex > items.size - 1) {
                        nextIndex = viewPager.currentItem - 1
                        showNext = false
                    }
                } else {
                    nextIndex = viewPager.currentItem - 1
                    if (nextIndex < 0) {
                        nextIndex = 1
                        showNext = true
                    }
                }

                viewPager.setCurrentItem(nextIndex, true)

                // The label is 1-based: index 1 of 3 items reads "2 / 3".
                indicatorView.text = "${nextIndex + 1} / ${items.size}"
            }
        }.start()
    }

    fun start() {
        // Autoplay begins 2.5 s later, while the indicator shows the current page at once. Off the
        // window by then, it only marks autoplay to begin when the view is attached again.
        postDelayed({
            if (isAttachedToWindow) startInternal() else looping = true
        }, 2500L)

        // Current page, 1-based, over the count; with no items it reads "1 / 0".
        indicatorView.text = "${viewPager.currentItem + 1} / ${items.size}"
    }

    fun stop() {
        // Clearing looping keeps a later reattach from resuming autoplay.
        looping = false
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
