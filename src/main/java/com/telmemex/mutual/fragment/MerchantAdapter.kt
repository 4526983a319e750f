/*
 * Shows a fixed list of Merchant entries as rows with a name and a circular logo, and reports taps
 * to a handler the caller may set. Holders are inflated from item_merchant, and bindData stores
 * the merchant each holder currently shows, so a tap always reports that row's merchant even after
 * the holder is recycled.
 */
package com.telmemex.mutual.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.telmemex.mutual.R
import com.telmemex.mutual.model.Merchant
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.extensions.LayoutContainer

class MerchantAdapter(
  val context: Context,
  @Suppress("MemberVisibilityCanBePrivate") val items: List<Merchant>
) :
  RecyclerView.Adapter<MerchantAdapter.ViewHolder>() {

  private val inflater = LayoutInflater.from(context)
  /**
   * Left unset unless the caller assigns it; the click listener reads it at tap time, so it can be
   * set after rows already exist.
   */
  lateinit var onClickItem: (Merchant) -> Unit

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = inflater.inflate(R.layout.item_merchant, parent, false)
    return ViewHolder(view)
  }

  override fun getItemCount(): Int {
    return items.size
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.bindData(items[position])
  }

  inner class ViewHolder(override val containerView: View) :
    RecyclerView.ViewHolder(containerView), LayoutContainer {

    /**
     * Overwritten on every bind, so a reused holder reports the merchant it now displays, not the
     * one it first showed.
     */
    lateinit var merchant: Merchant
    /**
     * Built once per holder and reused for every logo load into that holder.
     */
    private val options = RequestOptions().centerCrop()

    init {
      itemView.setOnClickListener {
        // The click handler is optional; ignore clicks until one is set.
        if (this@MerchantAdapter::onClickItem.isInitialized) {
          onClickItem.invoke(merchant)
        }
      }
    }

    fun bindData(merchant: Merchant) {
      this.merchant = merchant
      containerView.findViewById<TextView>(R.id.nameLabel).apply {
        text = merchant.name
      }
      // Uses the adapter's context; a new load into the same image view replaces the request made
      // for an earlier bind.
      Glide.with(context)
        .load(merchant.logo)
        .apply(options)
        .into(containerView.findViewById<CircleImageView>(R.id.logoView))
    }
  }
}
