/*
 * Receives the profile lookup for one message row and fills that row's avatar and nickname, or
 * blanks both when the lookup fails. It reaches the fragment's context through
 * holder.adapter.fragment for Glide, and keeps the nickname as a tag on the row view under
 * tim_nickname.
 */
package com.telmemex.mutual.fragment

import android.widget.TextView
import com.bumptech.glide.Glide
import com.telmemex.mutual.R
import com.tencent.imsdk.TIMUserProfile
import com.tencent.imsdk.TIMValueCallBack
import de.hdodenhof.circleimageview.CircleImageView

internal class MessageAdapterViewHolderBindDataCallback(val holder: MessageFragment.MessageAdapter.ViewHolder): TIMValueCallBack<List<TIMUserProfile>> {

  override fun onError(code: Int, desc: String?) {
    holder.containerView.apply {
      findViewById<CircleImageView>(R.id.avatarView).setImageBitmap(null)
      findViewById<TextView>(R.id.nameLabel).text = null
    }
  }

  override fun onSuccess(profiles: List<TIMUserProfile>?) {
    // Only the first profile is used, since the lookup asks for one peer; a null or empty list
    // leaves the row unchanged.
    profiles?.firstOrNull()?.apply {
      // A null face URL skips loading, so the avatar the row already has stays in place.
      faceUrl?.also { faceUrl ->
        Glide.with(holder.adapter.fragment.context!!)
          .load(faceUrl)
          .centerCrop()
          .into(holder.containerView.findViewById<CircleImageView>(R.id.avatarView))
      }
      holder.containerView.findViewById<TextView>(R.id.nameLabel).text = nickName
      holder.containerView.setTag(R.id.tim_nickname, nickName)
    }
  }

}
