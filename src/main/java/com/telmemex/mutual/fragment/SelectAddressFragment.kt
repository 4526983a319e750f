/*
 * Shows a list of address strings in a RecyclerView and reports each tap through onClickItem. With
 * showArrow on, every row shows a right arrow; with it off, only the row matching selectedAddress
 * shows a check mark. The caller must set data and onClickItem before the view is created, because
 * the adapter reads both while binding and handling clicks. A click updates selectedAddress and
 * asks the adapter to rebind the old and new rows.
 */
package com.telmemex.mutual.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.telmemex.mutual.R

class SelectAddressFragment : Fragment() {
    /**
     * Must be assigned before onViewCreated attaches the adapter, or getItemCount throws for an
     * uninitialized lateinit.
     */
    lateinit var data: List<String>
    lateinit var onClickItem: (String) -> Unit
    /**
     * True draws an arrow on every row and ignores selectedAddress when drawing.
     */
    var showArrow = true

    var selectedAddress = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_address, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycleView = requireView().findViewById<RecyclerView>(R.id.recycleView)!!
        recycleView.adapter = Adapter()
    }

    inner class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                layoutInflater.inflate(
                    R.layout.item_select_location,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindData(data[position])
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val textView = itemView as TextView
            lateinit var address: String

            init {
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The callback runs before selectedAddress changes, so code reading
                        // selectedAddress inside it still sees the previous choice.
                        onClickItem(address)
                        // indexOf finds only the first match, so with duplicate addresses only the
                        // first copy is refreshed.
                        val oldSelectedIndex = data.indexOf(selectedAddress)
                        selectedAddress = address
                        // The old index is -1 when the previous selection is not in data, and then
                        // no row is refreshed.
                        if (oldSelectedIndex > -1) {
                            notifyItemChanged(oldSelectedIndex)
                        }
                        val newSelectedIndex = data.indexOf(selectedAddress)
                        notifyItemChanged(newSelectedIndex)
                    }

                })
            }

            fun bindData(address: String) {
                this.address = address
                textView.text = address
                if (showArrow) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right, 0)
                } else {
                    // The check mark appears only when arrows are off.
                    if (selectedAddress == address) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_gray_24dp, 0)
                    } else {
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    }
                }
            }
        }
    }
}
