/*
 * Provides shared UI helpers for the app's screens. These cover toasts through the application
 * context, a single-field edit dialog for both activities and fragments, drawables decoded from
 * resources and scaled to a given size, a gender-code-to-icon lookup, the "1"/"0" encoding of
 * booleans, and a 60-second countdown on a verification-code button. The helpers share no state,
 * so each can be called on its own.
 */
package com.telmemex.mutual.extention

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.blankj.utilcode.util.ConvertUtils
import com.telmemex.mutual.App
import com.telmemex.mutual.R

fun toast(text: String, duration: Int = Toast.LENGTH_SHORT) {
    // Blank or whitespace-only text shows nothing, so callers can pass an empty server message
    // without guarding it.
    if (text.isNotBlank())
        Toast.makeText(App.context, text, duration).show()
}

fun Activity.showEditDialog(content: String?, submitCallback: (content: String) -> Unit) {
    // 16 dp converted to pixels, used as the left, top and right margin of the field; the bottom
    // margin is 0.
    val padding = ConvertUtils.dp2px(16f)
    val contentView = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        setBackgroundResource(android.R.color.white)
    }
    val editText = EditText(contentView.context)
    contentView.addView(editText, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
        setMargins(padding, padding, padding, 0)
    })
    // Null content yields an empty field.
    editText.append(content.orEmpty())
    AlertDialog.Builder(this@showEditDialog)
        .setView(contentView)
        .setPositiveButton(R.string.action_sure) { _, _ ->
            editText.text.toString().trim().let {
                submitCallback.invoke(it)
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/**
 * Builds the same dialog as the Activity version from the fragment's context; context!! throws if
 * the fragment is not attached.
 */
fun Fragment.showEditDialog(content: String?, submitCallback: (content: String) -> Unit) {
    val padding = ConvertUtils.dp2px(16f)
    val contentView = FrameLayout(context!!).apply {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        setBackgroundResource(android.R.color.white)
    }
    val editText = EditText(contentView.context)
    contentView.addView(editText, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
        setMargins(padding, padding, padding, 0)
    })
    editText.append(content.orEmpty())
    AlertDialog.Builder(context!!)
        .setView(contentView)
        .setPositiveButton(R.string.action_sure) { _, _ ->
            editText.text.toString().trim().let {
                submitCallback.invoke(it)
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/**
 * Width and height are dimension resource ids; each resolves to pixels and is truncated, so 24.6
 * px becomes 24.
 */
fun Context.scaledDrawableResources(id: Int, width: Int, height: Int): Drawable =
    this.scaledDrawable(id, resources.getDimension(width).toInt(), resources.getDimension(height).toInt())

/**
 * Decodes the full bitmap, then scales it to the exact pixel size with filtering off, so no
 * smoothing is applied when resizing.
 */
fun Context.scaledDrawable(id: Int, width: Int, height: Int): Drawable =
    Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, id), width, height, false).let {
        BitmapDrawable(resources, it)
    }

/**
 * Code 1 maps to male and 2 to female; any other value, including 0, maps to the neutral icon.
 */
fun Int.genderDrawableRes(): Int =
    when (this) {
        1 -> R.drawable.ic_male
        2 -> R.drawable.ic_female
        else -> R.drawable.ic_gender
    }

fun Boolean.toBackendStr(): String = if (this) "1" else "0"

/**
 * Disables the validate code button for 60 s with 1 s ticks. The label shows whole seconds left,
 * rounded down: 59_400 ms shows as 59. The button stays disabled until onFinish. The started timer
 * is returned, so the screen can cancel it before its views go.
 */
fun Button.startValidCodeCountdown(): CountDownTimer {
    isEnabled = false
    return object : CountDownTimer(60_000, 1000) {
        override fun onFinish() {
            isEnabled = true
            text = context.getString(R.string.getValidCode)
        }
        override fun onTick(millisUntilFinished: Long) {
            text = context.getString(R.string.validCodeCountdown, millisUntilFinished/1000)
        }
    }.start()
}
