/*
 * Lays out a list of image URLs as rounded, Glide-loaded thumbnails inside a wrapping flexbox.
 * Assigning images rebuilds all children at once. An empty list hides the view, one image gets a
 * single large tile (optionally framed with a centred play icon), and two or more become equal
 * square tiles. Each tile stores its URL and index as view tags, which its click handler reads
 * back and passes to clickListener.
 */
package com.telmemex.mutual.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.telmemex.mutual.R

class PictureGridView : FlexboxLayout {
    /**
     * Side length of the play icon overlay in pixels.
     */
    private val videoIconWidth = ConvertUtils.dp2px(64F)
    /**
     * Usable width is the screen width less 40dp; on a 1080px screen at density 3 that is 1080 -
     * 120 = 960px, the base for every tile size below.
     */
    private val viewWidth = ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(40F)

    /**
     * Receives the clicked view, its URL and its index; it may stay unset, in which case clicks
     * are ignored.
     */
    lateinit var clickListener: (View, String, Int) -> Unit

    /**
     * Read only while images is being assigned, so it must be set before images to take effect.
     */
    var showVideoIcon = false

    var images: List<String> = arrayListOf()
        set(value) {
            field = value
            // Every assignment rebuilds the children, even when the new list equals the old one.
            init()
        }

    constructor(context: Context) : super(context) {
        justifyContent = JustifyContent.FLEX_START
        alignItems = AlignItems.CENTER
        flexWrap = FlexWrap.WRAP
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) {
        justifyContent = JustifyContent.FLEX_START
        alignItems = AlignItems.CENTER
        flexWrap = FlexWrap.WRAP
    }

    private fun init() {
        // An empty list hides the grid and returns before removeAllViews, so earlier tiles stay
        // attached but invisible.
        if (images.isEmpty()) {
            visibility = View.GONE
            return
        }
        removeAllViews()
        visibility = View.VISIBLE
        if (images.size == 1) {
            // With a video icon, the image and the icon share a full-width, half-height frame (960
            // x 480 at viewWidth 960); otherwise the image goes straight into this grid.
            val container = if (showVideoIcon) {
                FrameLayout(context).apply {
                    layoutParams = FlexboxLayout.LayoutParams(viewWidth, viewWidth / 2)
                    this@PictureGridView.addView(this)
                }
            } else {
                this
            }
            ImageView(context).apply {
                // Placed directly in the grid, the single image is a half-width square (480 x 480
                // at viewWidth 960); inside the frame it fills the frame.
                layoutParams =
                    if (container is PictureGridView) FlexboxLayout.LayoutParams(if (showVideoIcon) viewWidth else viewWidth / 2, viewWidth / 2) else FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // The click handler reads position and URL back from these tags rather than
                // capturing them.
                setTag(R.id.position, 0)
                setTag(R.id.url, images[0])
                setBackgroundResource(R.drawable.image_view_corner)
                // Clipping to the outline lets the rounded background shape crop the loaded
                // picture.
                clipToOutline = true
                container.addView(this)
                Glide.with(this@PictureGridView).load(images[0]).centerCrop().into(this)
                setOnClickListener {
                    if (this@PictureGridView::clickListener.isInitialized) {
                        clickListener(it, it.getTag(R.id.url) as String, it.getTag(R.id.position) as Int)
                    }
                }
            }
            if (showVideoIcon) {
                ImageView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(videoIconWidth, videoIconWidth, Gravity.CENTER)
                    setImageResource(R.drawable.play)
                    // Neither focusable nor clickable, so taps on the icon fall through to the
                    // image beneath and still reach clickListener.
                    isFocusable = false
                    isClickable = false
                    container.addView(this)
                }
            }
        } else {
            images.forEachIndexed { index, image ->
                ImageView(context).apply {
                    // Each tile is a square one third of viewWidth (320px at 960), so with
                    // wrapping three tiles fill a row and the rest flow onto new rows.
                    layoutParams = FlexboxLayout.LayoutParams((viewWidth / 3f).toInt(), (viewWidth / 3f).toInt())
                    setTag(R.id.position, index)
                    setTag(R.id.url, image)
                    setBackgroundResource(R.drawable.image_view_corner)
                    clipToOutline = true
                    this@PictureGridView.addView(this)
                    Glide.with(this@PictureGridView).load(image).centerCrop().into(this)
                    setOnClickListener {
                        if (this@PictureGridView::clickListener.isInitialized) {
                            clickListener(it, it.getTag(R.id.url) as String, it.getTag(R.id.position) as Int)
                        }
                    }
                    //图片过渡动画的名称
                    transitionName = index.toString()
                }
            }
        }
    }
}
