/*
 * Handles a tap on a sale row's media. Images open the preview activity at the tapped position
 * with a shared-element transition. An item with no images instead plays its first video through
 * PictureSelector.
 */
package com.telmemex.mutual.activity

import android.app.ActivityOptions
import android.content.Intent
import android.view.View
import com.luck.picture.lib.PictureSelector

internal class SaleImageClickHandler(private val holder: MerchantActivity.SaleFragment.SaleAdapter.SaleViewHolder) : ((View, String, Int) -> Unit) {
    override fun invoke(view: View, url: String, i: Int) {
        // Images come first, so the video branch runs only when the image list is empty.
        if (holder.item.image.isNotEmpty()) {
            val activity = holder.adapter.fragment.activity
            // Nothing happens when the fragment has no activity.
            if (activity != null) {
                val intent = Intent(holder.adapter.fragment.context, ImagePreviewActivity::class.java)
                // All image urls go in the intent together with the tapped index. For example,
                // tapping index 2 of four images sends four urls and currentPosition 2.
                val urls = holder.item.image.map { it.url }.toTypedArray()
                intent.putExtra("images", urls)
                intent.putExtra("currentPosition", i)
                // The index as text, such as "2", is used as the name of the shared element.
                val option = ActivityOptions.makeSceneTransitionAnimation(holder.adapter.fragment.activity, view, i.toString()).toBundle()
                activity.startActivity(intent, option)
            }
        } else if (holder.item.video.isNotEmpty()) {
            PictureSelector.create(holder.adapter.fragment).externalPictureVideo(holder.item.video.first().videoUrl)
        }
    }
}
