/*
 * Shows a busy state either by overlaying a centred ProgressBar on a view's container or by
 * opening an IndicatorDialog. Each path keeps only a weak reference to its newest instance, which
 * remove() and hideIndicator() later take away and clear.
 */
package com.telmemex.mutual.view

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.telmemex.mutual.dialog.IndicatorDialog
import java.lang.ref.WeakReference

class ActivityIndicator(view: View) : FrameLayout(view.context) {

    companion object {
        /**
         * Overwritten by each new indicator; remove() nulls it only while the view is still
         * reachable.
         */
        var self: WeakReference<ActivityIndicator>? = null

        fun remove() {
            self?.get()?.let {
                (it.parent as ViewGroup).removeView(it)
                self = null
            }
        }
    }

    init {
        // The view's parent, else the view itself, which must then be a ViewGroup or the cast
        // throws.
        val container = view.parent as? ViewGroup ?: view as ViewGroup
        container.layoutParams = container.layoutParams?.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        ProgressBar(container.context).apply {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            addView(this)
        }

        container.addView(this)

        self = WeakReference(this)
    }
}

/**
 * Showing a second dialog before hiding overwrites this, so hideIndicator dismisses only the
 * newest one.
 */
var indicatorRef: WeakReference<Dialog>? = null

fun Activity.showIndicator() {
    IndicatorDialog(this).apply {
        show()
        indicatorRef = WeakReference(this)
    }
}

fun hideIndicator() {
    indicatorRef?.get()?.dismiss()
    indicatorRef = null
}

fun Fragment.showIndicator() {
    // context!! throws if the fragment is not attached.
    IndicatorDialog(context!!).apply {
        show()
        indicatorRef = WeakReference(this)
    }
}

fun Dialog.showIndicator() {
    IndicatorDialog(context).apply {
        show()
        indicatorRef = WeakReference(this)
    }
}
