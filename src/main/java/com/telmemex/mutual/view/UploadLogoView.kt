/*
 * Provides a single image slot that lets the user pick one picture from the gallery, previews it,
 * uploads it and keeps the resulting remote URL. A host Activity or Fragment, given through a
 * constructor or init, launches the picker; the host must pass the result Intent back through
 * handleData, which sets path. Setting path shows the local file and starts the upload, whose
 * callback sets url; setting url directly shows an already uploaded image. The remove button
 * either delegates to removeListener or clears the slot and drops it from a flexbox parent that
 * still holds other slots.
 */
package com.telmemex.mutual.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.rest.CommonApi
import retrofit2.Call

class UploadLogoView : ConstraintLayout {
    /**
     * Host used to open the picker; when both activity and fragment are set, the activity wins.
     */
    private var activity: Activity? = null
    private var fragment: Fragment? = null

    /**
     * Held so onDetachedFromWindow can cancel it; only the latest upload is kept, since each new
     * path replaces it.
     */
    private var call: Call<*>? = null

    /**
     * Marks that this view opened the picker, so when several slots share one host only the slot
     * that launched it consumes the result.
     */
    private var waitingForResult: Boolean = false

    /**
     * When set, the remove button only calls this and leaves path, url and the parent untouched.
     */
    var removeListener: ((UploadLogoView) -> Unit)? = null

    var path: String? = null
        set(value) {
            field = value
            // Clearing path also clears url and returns the slot to its empty state, with the add
            // button and hint showing.
            if (field == null) {
                url = null
                findViewById<ImageButton>(R.id.addButton).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.removeButton).visibility = View.GONE
                findViewById<TextView>(R.id.infoLabel).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageView).setImageDrawable(null)
            } else {
                findViewById<TextView>(R.id.infoLabel).visibility = View.GONE
                findViewById<ImageButton>(R.id.addButton).visibility = View.GONE
                // The local file is shown at once while the upload runs.
                Glide.with(context).load("file://$field").into(findViewById<ImageView>(R.id.imageView))
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

                // On success the first returned item's url is stored, which also reveals the
                // remove button; on failure a message is shown and url stays null, so the slot
                // keeps the preview without a remove button.
                call = CommonApi.uploadFiles(listOf(field!!)) { success, list, msg ->
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    if (success) {
                        list?.firstOrNull()?.let {
                            url = it.url
                            findViewById<ImageButton>(R.id.removeButton).visibility = View.VISIBLE
                        }
                    } else {
                        toast(msg ?: "")
                    }
                }
            }
        }

    /**
     * Only a non-null value changes the UI; assigning null, as the path setter does, leaves the
     * views as they are.
     */
    var url: String? = null
        set(value) {
            field = value
            if (field != null) {
                // A local preview already shown through path is kept instead of being reloaded
                // from the remote URL.
                if (path == null) {
                    Glide.with(context).load(field).into(findViewById<ImageView>(R.id.imageView))
                }
                findViewById<TextView>(R.id.infoLabel).visibility = View.GONE
                findViewById<ImageButton>(R.id.addButton).visibility = View.GONE
                findViewById<ImageButton>(R.id.removeButton).visibility = View.VISIBLE
            }
        }

    /**
     * True as soon as a path is chosen, even while its upload is still running or after it has
     * failed.
     */
    val hasImage: Boolean
        get() = path != null || url != null

    constructor(activity: Activity) : super(activity) {
        View.inflate(context, R.layout.view_upload_logo, this)
        findViewById<ImageButton>(R.id.addButton).setOnClickListener {
            if (this.activity != null) {
                waitingForResult = true
                // The picker is limited to one image and opened with request code 18; its result
                // arrives at the host, not at this view.
                PictureSelector.create(this.activity).openGallery(PictureMimeType.ofImage()).imageEngine(GlideImageEngine).maxSelectNum(1).previewImage(true).forResult(18)
            } else if (this.fragment != null){
                waitingForResult = true
                PictureSelector.create(this.fragment).openGallery(PictureMimeType.ofImage()).imageEngine(GlideImageEngine).maxSelectNum(1).previewImage(true).forResult(18)
            }
        }
        findViewById<ImageButton>(R.id.removeButton).setOnClickListener {
            if (removeListener != null) {
                removeListener?.invoke(this)
            } else {
                // Resetting path clears the preview and url.
                path = null
                // The slot removes itself only from a flexbox parent with other children, so the
                // last slot stays as an empty placeholder.
                if (parent is FlexboxLayout) {
                    (parent as ViewGroup).let { parent ->
                        if (parent.childCount > 1) {
                            parent.removeView(this)
                        }
                    }
                }
            }
        }
        // Assigned after the listeners are attached, which works because they read activity only
        // when clicked.
        this.activity = activity
    }

    constructor(fragment: Fragment) : super(fragment.requireContext()) {
        View.inflate(context, R.layout.view_upload_logo, this)
        findViewById<ImageButton>(R.id.addButton).setOnClickListener {
            if (this.activity != null) {
                waitingForResult = true
                PictureSelector.create(this.activity).openGallery(PictureMimeType.ofImage()).imageEngine(GlideImageEngine).maxSelectNum(1).previewImage(true).forResult(18)
            } else if (this.fragment != null){
                waitingForResult = true
                PictureSelector.create(this.fragment).openGallery(PictureMimeType.ofImage()).imageEngine(GlideImageEngine).maxSelectNum(1).previewImage(true).forResult(18)
            }
        }
        findViewById<ImageButton>(R.id.removeButton).setOnClickListener {
            if (removeListener != null) {
                removeListener?.invoke(this)
            } else {
                path = null
                if (parent is FlexboxLayout) {
                    (parent as ViewGroup).let { parent ->
                        if (parent.childCount > 1) {
                            parent.removeView(this)
                        }
                    }
                }
            }
        }
        this.fragment = fragment
    }

    /**
     * Needed after the AttributeSet constructor, which sets no host; until one is given, the add
     * button does nothing.
     */
    fun init(fragment: Fragment) {
        this.fragment = fragment
    }

    fun init(activity: Activity) {
        this.activity = activity
    }

    /**
     * Used when inflated from XML; it wires the same listeners as the other constructors but
     * leaves both hosts null.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        View.inflate(context, R.layout.view_upload_logo, this)
        findViewById<ImageButton>(R.id.addButton).setOnClickListener {
            if (this.activity != null) {
                waitingForResult = true
                PictureSelector.create(this.activity).openGallery(PictureMimeType.ofImage()).imageEngine(GlideImageEngine).maxSelectNum(1).previewImage(true).forResult(18)
            } else if (this.fragment != null){
                waitingForResult = true
                PictureSelector.create(this.fragment).openGallery(PictureMimeType.ofImage()).imageEngine(GlideImageEngine).maxSelectNum(1).previewImage(true).forResult(18)
            }
        }
        findViewById<ImageButton>(R.id.removeButton).setOnClickListener {
            if (removeListener != null) {
                removeListener?.invoke(this)
            } else {
                path = null
                if (parent is FlexboxLayout) {
                    (parent as ViewGroup).let { parent ->
                        if (parent.childCount > 1) {
                            parent.removeView(this)
                        }
                    }
                }
            }
        }
    }

    fun handleData(data: Intent) {
        if (waitingForResult) {
            waitingForResult = false
            // Only the first selected item is used; an empty or missing result just clears the
            // waiting flag. Assigning path starts the upload.
            PictureSelector.obtainMultipleResult(data)?.firstOrNull()?.let {
                path = it.path
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels an upload still in flight when the view leaves the window.
        call?.cancel()
    }
}
