/*
 * Edits a merchant's business profile. The MerchantInfo comes from the launching intent, or else
 * from the companion object set by start, and its business fields fill the form. Map and time
 * pickers write straight into that shared object, and environment images sit in up to five
 * UploadLogoView slots in a flexbox. On update, the fields are checked in a fixed order and copied
 * into the business object, and image urls are collected. postData then saves the images, and only
 * if that succeeds does it update the business.
 */
package com.telmemex.mutual.activity

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.amap.api.services.core.PoiItem
import com.blankj.utilcode.util.ConvertUtils
import com.google.android.flexbox.FlexboxLayout
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.MerchantEnv
import com.telmemex.mutual.model.MerchantInfo
import com.telmemex.mutual.view.UploadLogoView
import com.telmemex.mutual.view.hideIndicator
import com.telmemex.mutual.view.showIndicator

class EditMerchantActivity : AppCompatActivity() {
    /**
     * Set only by a map picker result; while null, an update keeps the business's existing
     * coordinates and address.
     */
    private var poiItem: PoiItem? = null
    /**
     * Pixel size of each environment slot, converted from 120dp once per instance.
     */
    private val dp120 = ConvertUtils.dp2px(120f)
    /**
     * Filled by the update button and read by postData, so postData must run only after it has
     * been rebuilt.
     */
    private val envUrlList = mutableListOf<String>()

    /**
     * Each of these getters calls findViewById on every read, so none may be used before
     * setContentView in onCreate.
     */
    private val toolbar: Toolbar
        get() = findViewById<Toolbar>(R.id.toolbar)

    private val storeNameField: EditText
        get() = findViewById<EditText>(R.id.storeNameField)

    private val logoView: UploadLogoView
        get() = findViewById<UploadLogoView>(R.id.logoView)

    private val storeAddressField: EditText
        get() = findViewById<EditText>(R.id.storeAddressField)

    private val storeDetailsAddressField: EditText
        get() = findViewById<EditText>(R.id.storeDetailsAddressField)

    private val directorNameField: EditText
        get() = findViewById<EditText>(R.id.directorNameField)

    private val mobileField: EditText
        get() = findViewById<EditText>(R.id.mobileField)

    private val startTimeField: EditText
        get() = findViewById<EditText>(R.id.startTimeField)

    private val endTimeField: EditText
        get() = findViewById<EditText>(R.id.endTimeField)

    private val mainServiceField: EditText
        get() = findViewById<EditText>(R.id.mainServiceField)

    private val envContainer: FlexboxLayout
        get() = findViewById<FlexboxLayout>(R.id.envContainer)

    private val updateButton: Button
        get() = findViewById<Button>(R.id.updateButton)
    // Removes an environment image and re-adds an empty slot when the last one is already filled
    private val uploadLogoViewListener: (UploadLogoView) -> Unit = {
        envContainer.removeView(it)
        if (envContainer.childCount < 5 && (envContainer.children.last() as UploadLogoView).hasImage) {
            // Example: with five filled slots there is no empty slot, and removing one leaves four
            // filled ones, so an empty slot is appended and a fifth image can be added again.
            addUploadView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_merchant)

        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // An intent extra wins over the companion value; if neither is present, the screen fails
        // at once.
        merchantInfo = (intent.getParcelableExtra("merchantInfo") ?: merchantInfo)
            ?: throw NullPointerException("Pass merchant info first!")
        // This is the same object that the pickers and the update button mutate later, so edits
        // land in it directly.
        val business = merchantInfo!!.business
        storeNameField.setText(business.name)
        logoView.url = business.logo
        storeAddressField.setText(business.address)
        storeDetailsAddressField.setText(business.detailedAddress)
        directorNameField.setText(business.directorName)
        mobileField.setText(business.directorMobile)
        startTimeField.setText(business.startTime)
        endTimeField.setText(business.endTime)
        mainServiceField.setText(business.operatingContents)

        // Each image is inserted at its own index, which keeps the stored order of the environment
        // list.
        merchantInfo!!.env.forEachIndexed { i, env ->
            envContainer.addView(UploadLogoView(this).also {
                it.layoutParams = FlexboxLayout.LayoutParams(dp120, dp120)
                it.setBackgroundResource(R.color.line_color)
                it.url = env.imageUrl
                it.removeListener = uploadLogoViewListener
            }, i)
        }
        // The trailing empty slot exists only while fewer than five images are stored, so a full
        // set of five shows no empty slot.
        if (merchantInfo!!.env.size < 5) addUploadView()
        // Only the logo view and the container's last child get init here: the empty slot, or the
        // fifth image when all five are filled.
        logoView.init(this)
        (envContainer.getChildAt(envContainer.childCount - 1) as UploadLogoView).init(this)

        storeAddressField.run {
            // Returning true consumes every touch, so the field never takes typing focus. The
            // picker opens only on ACTION_UP, so one tap opens it once.
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP)
                    // Request code 34 is what onActivityResult checks to read the picked location
                    // instead of image data.
                    this@EditMerchantActivity.startActivityForResult(
                        Intent(this@EditMerchantActivity, PickOnMapActivity::class.java), 34
                    )
                return@setOnTouchListener true
            }
        }
        startTimeField.run {
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP)
                    // Defaults to 8:00 in 12-hour mode. The chosen time is written into the
                    // business object at once, before any update tap, formatted with time_format.
                    TimePickerDialog(
                        this@EditMerchantActivity,
                        TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                            merchantInfo!!.business.startTime =
                                getString(R.string.time_format, hourOfDay, minute)
                            startTimeField.setText(merchantInfo!!.business.startTime)
                        },
                        8, 0, false
                    ).show()
                return@setOnTouchListener true
            }
        }
        endTimeField.run {
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP)
                    // Defaults to 22:00; like the start time, it is stored in the business object
                    // as soon as it is picked.
                    TimePickerDialog(
                        this@EditMerchantActivity,
                        TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                            merchantInfo!!.business.endTime =
                                getString(R.string.time_format, hourOfDay, minute)
                            endTimeField.setText(merchantInfo!!.business.endTime)
                        },
                        22, 0, false
                    ).show()
                return@setOnTouchListener true
            }
        }

        // Checks stop at the first failure, but values assigned before it stay in the shared
        // object. For example, a valid name with an empty director name leaves the new name and an
        // empty director name in business.
        updateButton.setOnClickListener {
            val business = merchantInfo!!.business
            business.name = storeNameField.text.toString().trim()
            if (business.name.isEmpty()) {
                Toast.makeText(this, R.string.storeNameHint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            business.directorName = directorNameField.text.toString().trim()
            if (business.directorName.isEmpty()) {
                Toast.makeText(this, R.string.directorNameHint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            business.directorMobile = mobileField.text.toString().trim()
            if (business.directorMobile.isEmpty()) {
                Toast.makeText(this, R.string.mobileFieldHint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            business.operatingContents = mainServiceField.text.toString()
            if (business.operatingContents.isEmpty()) {
                Toast.makeText(this, R.string.merchant_main_service_input, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val logo = logoView.url
            if (logo.isNullOrEmpty()) {
                Toast.makeText(this, R.string.miss_logo, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            business.logo = logo
            // Address and coordinates are replaced only when a location was picked on this screen;
            // otherwise the previous values remain.
            poiItem?.run {
                business.longitude = latLonPoint.longitude.toString()
                business.latitude = latLonPoint.latitude.toString()
                business.address = storeAddressField.text.toString()
            }
            // This check comes after the logo and location have already been written, so a failure
            // here still leaves those changes in business.
            business.detailedAddress = storeDetailsAddressField.text.toString().trim()
            if (business.detailedAddress.isEmpty()) {
                Toast.makeText(this, R.string.storeAddressAllHint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Slots with no url, such as the trailing empty slot, add nothing to the list. The list
            // is built anew on each tap, so a retry after a failed save sends each url once.
            envUrlList.clear()
            if (envContainer.childCount > 0) {
                envContainer.children.forEach {
                    (it as UploadLogoView).url?.let { imgUrl -> envUrlList.add(imgUrl) }
                }
            }
            postData()
        }
    }

    /**
     * Two requests run in a chain: first the environment urls are saved, then the business update
     * follows only on success. The indicator stays up until the chain ends, and a null message
     * shows as an empty toast.
     */
    private fun postData() {
        showIndicator()
        MerchantEnv.add(envUrlList) { isSuccess, _, msg ->
            if (isSuccess) {
                merchantInfo!!.business.update { success, _, tips ->
                    hideIndicator()
                    if (success) {
                        // The screen closes only when the business update succeeds; the tips toast
                        // is shown either way.
                        finish()
                    }
                    toast(tips ?: "")
                }
            } else {
                hideIndicator()
                toast(msg ?: "")
            }
        }
    }

    /**
     * Leaves without saving to the server, but picked times already written into the shared object
     * stay there.
     */
    override fun onOptionsItemSelected(item: MenuItem?) = when (item?.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Results that are not OK are ignored. An OK result with code 34 is a map pick; any other OK
     * result is treated as image data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 34) {
                if (data != null) {
                    // The map picker returns the location under "latlng" and the text under
                    // "address".
                    poiItem = data.getParcelableExtra("latlng")
                    storeAddressField.setText(data.getStringExtra("address"))
                }
                return
            }
            // The same intent is passed to every environment slot and then to the logo view; each
            // UploadLogoView's handleData receives it.
            envContainer.children.forEach {
                (it as UploadLogoView).handleData(data!!)
            }
            // After an image arrives in the last (empty) slot, a fresh empty slot is added while there
            // are still fewer than five children. A new logo adds none.
            if (envContainer.childCount < 5 && (envContainer.children.last() as UploadLogoView).hasImage) addUploadView()
            logoView.handleData(data!!)
        }
    }

    /**
     * A new slot has no url, so the update button skips it when collecting image urls.
     */
    private fun addUploadView() {
        envContainer.addView(
            UploadLogoView(this).also {
                it.layoutParams = FlexboxLayout.LayoutParams(dp120, dp120)
                it.setBackgroundResource(R.color.line_color)
                it.removeListener = uploadLogoViewListener
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the companion reference once the screen is closed for good. A rotation keeps it
        // for the new instance, whose onCreate runs after this.
        if (!isChangingConfigurations) merchantInfo = null
    }

    companion object {
        /**
         * Holds the object between start and onCreate, and survives a rotation because onDestroy
         * keeps it in that case.
         */
        private var merchantInfo: MerchantInfo? = null

        /**
         * Launches with no extras, so onCreate falls back to this stored value.
         */
        fun start(context: Context, merchantInfo: MerchantInfo) {
            this.merchantInfo = merchantInfo
            context.startActivity(Intent(context, EditMerchantActivity::class.java))
        }
    }
}
