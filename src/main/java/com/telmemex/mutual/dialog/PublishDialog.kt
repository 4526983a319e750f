/*
 * A bottom sheet with two publish choices, each drawn with a 100 dp icon above its label. Help
 * opens PublishHelpActivity. Goods opens WebViewActivity with a title and an address built from
 * the stored initial info. Either choice starts its screen first and then closes the sheet, while
 * the close button only dismisses.
 */
package com.telmemex.mutual.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.blankj.utilcode.util.ConvertUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.telmemex.mutual.R
import com.telmemex.mutual.activity.PublishHelpActivity
import com.telmemex.mutual.activity.WebViewActivity
import com.telmemex.mutual.model.InitialInfo

class PublishDialog : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_publish, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Converts 100 dp to pixels for the current screen density, for example 300 px at density
        // 3. Both icons share this size.
        val iconSize = ConvertUtils.dp2px(100f)
        requireView().findViewById<TextView>(R.id.publishHelp).apply {
            val icon = requireContext().resources.getDrawable(R.drawable.release_help, requireContext().theme)
            // Compound drawables are drawn at their bounds, so this square bound scales the icon
            // to iconSize.
            icon.setBounds(0, 0, iconSize, iconSize)
            // The relative slots are start, top, end and bottom, so passing the icon second places
            // it above the text.
            setCompoundDrawablesRelative(null, icon, null, null)
        }
        requireView().findViewById<TextView>(R.id.publishGoods).apply {
            val icon = requireContext().resources.getDrawable(R.drawable.release_goods, requireContext().theme)
            icon.setBounds(0, 0, iconSize, iconSize)
            setCompoundDrawablesRelative(null, icon, null, null)
        }
        requireView().findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.publishHelp).setOnClickListener {
            val intent = Intent(requireActivity(), PublishHelpActivity::class.java)
            startActivity(intent)
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.publishGoods).setOnClickListener {
            val intent = Intent(requireActivity(), WebViewActivity::class.java)
            intent.putExtra("title", getString(R.string.title_activity_publish_goods))
            // The address is the goodAdvicePress base followed by home?token=. It is passed under
            // the key url, next to title.
            intent.putExtra("url", "${InitialInfo.getSelf()?.htmlUrl?.goodAdvicePress}home?token=")
            startActivity(intent)
            dismiss()
        }
    }
}
