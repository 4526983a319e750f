/*
 * Collects a moment type, a text and optional pictures, then publishes them in up to three stages.
 * CompressImageTask compresses the picked media, a worker thread uploads the compressed paths
 * through CommonApi.uploadFilesSync, and the returned URLs are wrapped into an image array for
 * MutualItem.post. The radio group is filled from MomentType.getAll when the screen opens, and
 * each button carries its MomentType in its tag. selectedType reads that tag back, both for the
 * tips label and for the checks in send. The field call holds the current request so onDestroy can
 * cancel it.
 */
package com.telmemex.mutual.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.InitialInfo
import com.telmemex.mutual.model.MomentType
import com.telmemex.mutual.model.MutualItem
import com.telmemex.mutual.rest.CommonApi
import com.telmemex.mutual.view.GlideImageEngine
import com.telmemex.mutual.view.PictureGridView
import com.telmemex.mutual.view.hideIndicator
import com.telmemex.mutual.view.showIndicator
import retrofit2.Call

/**
 * Publishes a help moment: a type (its tips shown), the text and up to 9 gallery pictures, which
 * are compressed and uploaded before the moment is sent.
 */
class PublishHelpActivity : AppCompatActivity() {
    /**
     * Views are looked up on each access, so these getters work only after setContentView in
     * onCreate.
     */
    private val typeGroup get() = findViewById<RadioGroup>(R.id.typeGroup)
    private val tipsLabel get() = findViewById<TextView>(R.id.tipsLabel)
    private val contentField get() = findViewById<EditText>(R.id.contentField)
    private val pictureGrid get() = findViewById<PictureGridView>(R.id.pictureGrid)

    /**
     * This holds the last gallery result. When it is empty, send posts without pictures, and it is
     * fed back to the picker as the preselection.
     */
    private var medias: List<LocalMedia> = listOf()
    /**
     * This is the request in flight, either the type list or the post. Each new request replaces
     * the reference, and onDestroy cancels whichever one it holds.
     */
    private var call: Call<*>? = null

    /**
     * This is null when no button is checked, because checkedRadioButtonId is then -1 and the
     * lookup finds nothing. It is also null when the checked view's tag is not a MomentType.
     */
    private val selectedType: MomentType?
        get() = typeGroup.findViewById<View>(typeGroup.checkedRadioButtonId)?.tag as? MomentType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_help)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        title = getString(R.string.publish_help)
        // This also fires for the check made in code after loading, so the first type's tips
        // appear without a tap.
        typeGroup.setOnCheckedChangeListener { _, _ -> tipsLabel.text = selectedType?.tips }
        pictureGrid.clickListener = { _, _, _ -> pickPictures() }
        findViewById<View>(R.id.addButton).setOnClickListener { pickPictures() }
        findViewById<View>(R.id.sendButton).setOnClickListener { send() }
        // Buttons are added only after the types arrive. Until then selectedType is null, and send
        // stops with the no-type toast.
        call = MomentType.getAll { success, data, msg ->
            if (!success) {
                toast(msg)
                return@getAll
            }
            data?.list?.forEach { type ->
                typeGroup.addView(RadioButton(this).apply {
                    // typeGroup.check below and checkedRadioButtonId both work through this id, so
                    // every added button needs its own.
                    id = View.generateViewId()
                    tag = type
                    text = type.name
                })
            }
            // Preselects the first type. With an empty list, getChildAt(0) is null and nothing is
            // checked.
            typeGroup.getChildAt(0)?.let { typeGroup.check(it.id) }
        }
    }

    // The current pictures are handed back to the gallery, so picking again edits the selection.
    private fun pickPictures() {
        // maxSelectNum(9) caps the picture count. The result comes back in onActivityResult under
        // REQUEST_PICTURES.
        PictureSelector.create(this).openGallery(PictureMimeType.ofImage()).imageEngine(GlideImageEngine)
            .maxSelectNum(9).selectionData(medias).forResult(REQUEST_PICTURES)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PICTURES && resultCode == RESULT_OK && data != null) {
            // The new result replaces the old list instead of adding to it, which matches the
            // preselection passed to the picker.
            medias = PictureSelector.obtainMultipleResult(data) ?: listOf()
            pictureGrid.images = medias.map { it.path }
        }
    }

    private fun send() {
        // The text is trimmed, so a text of only spaces counts as empty. It is checked before the
        // type, so an empty text is reported even when no type is chosen.
        val content = contentField.text.toString().trim()
        val type = selectedType
        if (content.isEmpty()) {
            toast(getString(R.string.publish_empty_content))
            return
        }
        if (type == null) {
            toast(getString(R.string.publish_no_type))
            return
        }
        // The indicator shown here is hidden either by the callback in post or by the
        // failed-upload branch, whichever ends the flow.
        showIndicator()
        // Without pictures, the compress and upload steps are skipped and image is sent as null.
        if (medias.isEmpty()) {
            post(type, content, null)
            return
        }
        // CompressImageTask turns medias into file paths and passes them to this block.
        CompressImageTask { paths ->
            // uploadFilesSync blocks, so it runs on its own thread and posts back to the UI.
            Thread {
                val result = CommonApi.uploadFilesSync(paths)
                runOnUiThread {
                    // Null data means the upload failed, because uploadFilesSync reports failures
                    // through code and message instead of throwing.
                    val files = result.data
                    if (files != null) {
                        val image = JsonArray()
                        // Each uploaded file becomes an object with one url property, so two
                        // pictures give an array of two such objects.
                        files.forEach { image.add(JsonObject().apply { addProperty("url", it.url) }) }
                        post(type, content, image)
                    } else {
                        hideIndicator()
                        toast(result.message)
                    }
                }
            }.start()
        }.execute(medias)
    }

    private fun post(type: MomentType, content: String, image: JsonArray?) {
        // isBusiness is true only when the type id equals the business promotion type id from
        // InitialInfo. When InitialInfo is unset, the right side is null.
        val isBusiness = type.momentsTypeId == InitialInfo.getSelf()?.businessPromotionMomentsTypeId
        // The post replaces call, so onDestroy cancels it. The message is shown either way, but
        // the screen closes only on success.
        call = MutualItem.post(type, content, image, null, isBusiness) { success, _, msg ->
            hideIndicator()
            toast(msg)
            if (success) finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = if (item.itemId == android.R.id.home) {
        finish()
        true
    } else super.onOptionsItemSelected(item)

    override fun onDestroy() {
        super.onDestroy()
        call?.cancel()
    }

    companion object {
        /**
         * Request code that identifies the picker's result in onActivityResult.
         */
        private const val REQUEST_PICTURES = 19
    }
}
