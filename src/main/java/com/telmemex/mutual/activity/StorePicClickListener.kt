/*
 * Opens a full-screen preview of the store pictures when one is tapped. It uses PictureSelector
 * with the default style, the Glide image engine and the fragment's picture list turned into
 * LocalMedia paths.
 */
package com.telmemex.mutual.activity

import android.view.View
import android.widget.ImageView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.telmemex.mutual.R
import com.telmemex.mutual.model.MerchantInfo
import com.telmemex.mutual.view.GlideImageEngine

internal class StorePicClickListener(private val imageView: ImageView, private val index: Int, private val item: MerchantInfo.Env, private val fragment: MerchantActivity.StorePicFragment, private val itemWidth: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val ps = PictureSelector.create(fragment).themeStyle(R.style.picture_default_style).imageEngine(GlideImageEngine)
        // The start position comes from the view's R.id.position tag, not from the index field.
        // That tag must hold an Int and picList must not be null, or this line throws.
        ps.openExternalPreview(imageView.getTag(R.id.position) as Int, fragment.picList!!.map { LocalMedia().apply { path = it.imageUrl } })
    }
}
