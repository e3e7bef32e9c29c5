/*
 * Shows a searchable artwork list inside a SlidingLayer owned by the hosting activity. setArtworks
 * attaches a PioPointListAdapter once and stores the full list. Each search edit filters that
 * stored list by title, ignoring case, and hands the subset to the adapter. Focusing the search
 * field or pressing the toggle button opens or closes the layer, and the layer's interaction
 * listener keeps the button icon in step with it. setArtworks and filtering call requireView, so
 * they need the fragment's view to exist.
 */
package de.belvonix.skulpturenstrasse.fragments

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.wunderlist.slidinglayer.SlidingLayer

import de.belvonix.skulpturenstrasse.R
import de.belvonix.skulpturenstrasse.adapter.PioPointListAdapter
import de.belvonix.skulpturenstrasse.model.PioPoint

import org.jetbrains.anko.AnkoLogger

class ArtworkListFragmentV2 : Fragment(), AnkoLogger, View.OnClickListener {

    /**
     * Holds the list's adapter from onStop so onStart can put it back on the RecyclerView.
     */
    private var adapter: RecyclerView.Adapter<*>? =
        null
    private var artworks: List<PioPoint>? = null
    lateinit var slidingLayer: SlidingLayer
    lateinit var toggleSlider: ImageButton

    /**
     * Last search text, reapplied when setArtworks delivers new data, so an active search survives
     * a refresh.
     */
    private var filterText: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_artsearch, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list).layoutManager = LinearLayoutManager(activity)

        toggleSlider = view.findViewById(R.id.button_scale)
        toggleSlider.setOnClickListener(this)
        // The layer is found in the activity's layout, not the fragment's, and the context must be
        // an Activity.
        slidingLayer = (context as Activity).findViewById(de.bratanex.kunstfuehrer.R.id.slidingLayer1)
        // Sets the icon for the layer's current state and registers the listener that updates it
        // later.
        slidingLayerStateChange()

        // The focus flag is ignored, so both gaining and losing focus call openLayer.
        requireView().findViewById<EditText>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_search).setOnFocusChangeListener {
            _, _ -> slidingLayer.openLayer(true)
        }

        requireView().findViewById<EditText>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                filterList(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * Does nothing until setArtworks has stored a list and an adapter is attached. Filtering
     * always starts from the full list, so deleting characters widens the result again; e.g.
     * "kopf" matches a title containing "Kopf".
     */
    private fun filterList(filterText: String) {
        this.filterText = filterText
        this.artworks?.let { it ->
            if (requireView().findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list)?.adapter != null) {
                val list = it.filter {
                    it.title!!.contains(filterText, true)
                }
                (requireView().findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list).adapter as PioPointListAdapter).filter(
                    list
                )
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Keeps the current adapter so it can be restored when the fragment starts again.
        adapter = requireView().findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list).adapter
    }

    override fun onStart() {
        super.onStart()
        adapter?.let {
            requireView().findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list).adapter = it
        }
    }

    private fun slidingLayerStateChange() {
        // Opened shows the scale-down icon; preview or closed shows the scale icon.
        if (slidingLayer.isOpened) {
            toggleSlider.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.button_scale_down))
        } else if (slidingLayer.isInPreviewMode || slidingLayer.isClosed) {
            toggleSlider.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.button_scale))
        }
        slidingLayer.setOnInteractListener(object : SlidingLayer.OnInteractListener {
            // These callbacks run when a transition begins, so the icon changes before the
            // animation ends.
            override fun onOpen() {
                toggleSlider.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.button_scale_down))
            }

            override fun onShowPreview() {
                toggleSlider.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.button_scale))            }

            override fun onClose() {
                toggleSlider.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.button_scale))            }

            override fun onOpened() {
            }

            override fun onClosed() {
            }

            override fun onPreviewShowed() {
            }

        })
    }

    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.button_scale) {
            // Toggles the layer and sets the button's content description to the action it will
            // perform next.
            if (slidingLayer.isOpened) {
                slidingLayer.closeLayer(true)
                toggleSlider.contentDescription = "Detailansicht vergrößern"
            } else {
                toggleSlider.contentDescription = "Detailansicht verkleinern"
                slidingLayer.openLayer(true)
            }
        }
    }

    fun setArtworks(artworks: List<PioPoint>, listener: PioPointListAdapter.OnPointClicked) {
        // Only the first call creates the adapter. Later calls keep the existing adapter and its
        // first listener, so a new listener passed here is not used.
        if (requireView().findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list)?.adapter == null) {
            requireView().findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list)?.adapter =
                PioPointListAdapter(
                    artworks, listener
                )
        }
        this.artworks = artworks
        // Re-runs the stored search on the new data; an empty filter text matches every title.
        filterList(filterText)
    }
}
