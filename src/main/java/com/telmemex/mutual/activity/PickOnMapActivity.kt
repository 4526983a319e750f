/*
 * Lets the user search places by keyword. search starts an asynchronous AMap POI search with this
 * activity as the listener, and onPoiSearched refills the places and their address lines and
 * refreshes the embedded SelectAddressFragment's list. A tap on an address maps it back to its
 * PoiItem by index and returns both as the result.
 */
package com.telmemex.mutual.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.fragment.SelectAddressFragment
import com.telmemex.mutual.view.hideIndicator
import com.telmemex.mutual.view.showIndicator

/**
 * Finds places by keyword with AMap's POI search and lists them; the chosen one goes back as
 * "latlng" (the PoiItem) and "address".
 */
class PickOnMapActivity : AppCompatActivity(), PoiSearch.OnPoiSearchListener {
    /**
     * Parallel lists: addresses[i] is the text built from pois[i], and both are refilled together.
     */
    private val pois = mutableListOf<PoiItem>()
    private val addresses = mutableListOf<String>()
    private lateinit var addressFragment: SelectAddressFragment

    private val toolbar: Toolbar
        get() = findViewById<Toolbar>(R.id.toolbar)

    private val keywordField: EditText
        get() = findViewById<EditText>(R.id.keywordField)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_on_map)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        // A restored fragment is configured again, since its data and callback are not saved.
        addressFragment = supportFragmentManager.findFragmentById(R.id.addressContainer) as? SelectAddressFragment
            ?: SelectAddressFragment().also {
                supportFragmentManager.beginTransaction().add(R.id.addressContainer, it).commit()
            }
        // The fragment is handed this activity's own addresses list.
        addressFragment.data = addresses
        addressFragment.showArrow = false
        // When two places have the same text, indexOf picks the first.
        addressFragment.onClickItem = { address ->
            val poi = pois[addresses.indexOf(address)]
            setResult(Activity.RESULT_OK, Intent().putExtra("latlng", poi).putExtra("address", address))
            finish()
        }
        findViewById<Button>(R.id.searchButton).setOnClickListener { search() }
        keywordField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
            // Only the search action is consumed; other actions keep their default handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
    }

    private fun search() {
        val keyword = keywordField.text.toString().trim()
        if (keyword.isEmpty()) return
        showIndicator()
        // Creating or starting the search may throw; the indicator is then hidden and the error
        // shown.
        try {
            PoiSearch(this, PoiSearch.Query(keyword, "", "")).run {
                setOnPoiSearchListener(this@PickOnMapActivity)
                searchPOIAsyn()
            }
        } catch (e: Exception) {
            hideIndicator()
            toast(e.localizedMessage ?: e.toString())
        }
    }

    override fun onPoiSearched(result: PoiResult?, code: Int) {
        hideIndicator()
        // A failed search keeps the previous results and shows the code.
        if (code != AMapException.CODE_AMAP_SUCCESS) {
            toast(getString(R.string.search_place_failed, code))
            return
        }
        pois.clear()
        // A null result counts as no places.
        pois.addAll(result?.pois ?: emptyList<PoiItem>())
        addresses.clear()
        // Empty parts are dropped, so title "Park" with an empty snippet gives "Park".
        addresses.addAll(pois.map { poi -> listOf(poi.title, poi.snippet).filter { !it.isNullOrEmpty() }.joinToString(" ") })
        // Clearing the selection stops an address from earlier results from staying marked.
        addressFragment.selectedAddress = ""
        // The list is redrawn only once the fragment's view exists.
        addressFragment.view?.findViewById<RecyclerView>(R.id.recycleView)?.adapter?.notifyDataSetChanged()
    }

    // Only keyword searches are made, never a search by POI id.
    override fun onPoiItemSearched(item: PoiItem?, code: Int) = Unit

    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == android.R.id.home) {
        finish()
        true
    } else super.onOptionsItemSelected(item)
}
