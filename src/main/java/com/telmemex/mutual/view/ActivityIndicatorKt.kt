@file:JvmName("ActivityIndicatorKt")

package com.telmemex.mutual.view

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
import com.telmemex.mutual.dialog.IndicatorDialog
import java.lang.ref.WeakReference

/**
 * Only the latest dialog is tracked, so after two shows hideIndicator dismisses only the newer
 * one.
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
    // Throws if the fragment is not attached to a context.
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
