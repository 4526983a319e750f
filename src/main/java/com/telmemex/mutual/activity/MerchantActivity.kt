package com.telmemex.mutual.activity

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.telmemex.mutual.model.Goods
import com.telmemex.mutual.model.MerchantInfo
import com.telmemex.mutual.model.MutualItem
import retrofit2.Call

// PLACEHOLDER: replaced by the real screen.
class MerchantActivity : AppCompatActivity() {
    class ActivityFragment : Fragment() {
        val items: MutableList<Goods> = mutableListOf()
        val call: MutableList<Call<*>> = mutableListOf()
        lateinit var activityAdapter: ActivityAdapter

        inner class ActivityAdapter : RecyclerView.Adapter<ActivityAdapter.ViewHolder>() {
            var onClickItem: ((Goods) -> Unit)? = null
            var onClickLike: ((Goods) -> Unit)? = null
            var onClickComment: ((Goods) -> Unit)? = null

            inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
                val adapter = this@ActivityAdapter
                lateinit var goods: Goods
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = TODO()
            override fun getItemCount() = items.size
            override fun onBindViewHolder(holder: ViewHolder, position: Int) = TODO()
        }
    }

    class SaleFragment : Fragment() {
        val items: MutableList<MutualItem> = mutableListOf()

        inner class SaleAdapter : RecyclerView.Adapter<SaleAdapter.SaleViewHolder>() {
            val fragment = this@SaleFragment

            inner class SaleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
                val adapter = this@SaleAdapter
                lateinit var item: MutualItem
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SaleViewHolder = TODO()
            override fun getItemCount() = items.size
            override fun onBindViewHolder(holder: SaleViewHolder, position: Int) = TODO()
        }
    }

    class StorePicFragment : Fragment() {
        var picList: List<MerchantInfo.Env>? = null
        lateinit var rootView: FlexboxLayout
    }

    companion object {
        fun start(context: Context, businessId: String) {
            TODO()
        }
    }
}
