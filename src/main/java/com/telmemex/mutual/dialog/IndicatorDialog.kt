/*
 * Shows a loading spinner that cannot be dismissed by the user: a progress bar centered in a frame
 * with the indicator_bg background, shown in a 150dp square window.
 */
package com.telmemex.mutual.dialog

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.blankj.utilcode.util.ConvertUtils
import com.telmemex.mutual.R

class IndicatorDialog(context: Context) : AlertDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val size = ConvertUtils.dp2px(150f)

        val frameLayout = FrameLayout(context)
        frameLayout.setBackgroundResource(R.drawable.indicator_bg)

        val progressBar = ProgressBar(frameLayout.context)

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )

        progressBar.layoutParams = params

        frameLayout.addView(progressBar)

        setContentView(frameLayout)

        // Applied after setContentView inside onCreate, so the square size takes effect when the
        // dialog is first shown.
        window?.setLayout(size, size)
        // Clearing the window background leaves only the frame's own background visible.
        window?.setBackgroundDrawable(null)
        // Both the back key and outside taps are ignored, so the caller must dismiss the dialog in
        // code.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }
}
