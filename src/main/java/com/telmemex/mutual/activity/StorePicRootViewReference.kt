/*
 * Lets other code read or replace the store picture fragment's Flexbox root layout through this
 * object; it keeps nothing of its own.
 */
package com.telmemex.mutual.activity

import com.google.android.flexbox.FlexboxLayout

// Reads and writes the fragment's rootView.
internal class StorePicRootViewReference(private val fragment: MerchantActivity.StorePicFragment) {
    var rootView: FlexboxLayout
        get() = fragment.rootView
        set(value) {
            fragment.rootView = value
        }
}
