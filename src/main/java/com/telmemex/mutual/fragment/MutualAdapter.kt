/*
 * Shows a mutable list of MutualItem rows and wires each row's block and unlike actions to server
 * calls. Handlers are attached once per holder at creation; on a successful reply the item is
 * removed from the shared items list and its row animated away, and the server's message is shown
 * as a toast either way. The class is open and its inflater protected, so subclasses can reuse
 * them.
 */
package com.telmemex.mutual.fragment

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.telmemex.mutual.R
import com.telmemex.mutual.model.MutualItem
import com.telmemex.mutual.rest.CommonApi

open class MutualAdapter(
  val activity: Activity,
  @Suppress("MemberVisibilityCanBePrivate") val items: MutableList<MutualItem>
) :
  RecyclerView.Adapter<MutualViewHolder>() {

  protected val inflater = LayoutInflater.from(activity)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MutualViewHolder {
    // The lambdas take the item as their argument instead of capturing a position, so they stay
    // correct after the holder is rebound.
    return MutualViewHolder(activity, inflater.inflate(R.layout.item_mutual, parent, false)).apply {
      // Rows are looked up again by item, not by position, because the list may change while the
      // request runs; a row already gone (tapped twice, or the list reloaded) is left alone.
      onClickBlockUser = { mutualItem ->
        CommonApi.blockUser(mutualItem.userInfo!!.userId) { success, _, msg ->
          if (success) {
            val index = items.indexOf(mutualItem)
            if (index >= 0) {
              // Example: items [A, B, C] and unlike on B gives index 1; B is removed and row 1
              // animated out, C moves to position 1.
              items.removeAt(index)
              notifyItemRemoved(index)
            }
          }
          // Shown on failure too, so the user sees the server's reason.
          Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
      }
      onClickUnlike = { mutualItem ->
        CommonApi.unlike(mutualItem.momentsId) { success, _, msg ->
          if (success) {
            val index = items.indexOf(mutualItem)
            if (index >= 0) {
              items.removeAt(index)
              notifyItemRemoved(index)
            }
          }
          Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
      }
    }
  }

  override fun getItemCount(): Int {
    return items.size
  }

  override fun onBindViewHolder(holder: MutualViewHolder, position: Int) {
    holder.bindData(items[position])
  }
}
