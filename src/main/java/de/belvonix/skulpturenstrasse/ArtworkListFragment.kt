/*
 * Hosts a search field and a RecyclerView of artworks. setArtworks installs an ArtworkListAdapter
 * once and stores the full list, and each text change filters that list by title, ignoring case,
 * before passing the result to the adapter. The last filter text is kept, so a newly set list
 * arrives already filtered. The adapter is saved in onStop and reattached in onStart.
 */
package de.belvonix.skulpturenstrasse

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.AnkoLogger

class ArtworkListFragment : Fragment(), AnkoLogger {
    /**
     * Full unfiltered list. It stays null until setArtworks runs, and filtering is skipped while
     * it is null.
     */
    private var artworks: List<Artwork>? = null
    /**
     * Adapter saved in onStop so that onStart can reattach it to the list view.
     */
    private var adapter: RecyclerView.Adapter<*>? = null
    private var filterText = ""
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_artsearch, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list).layoutManager = LinearLayoutManager(activity)
        view.findViewById<EditText>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_search).addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                filterList(s.toString())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun filterList(filterText: String){
        this.filterText = filterText
        artworks?.let {
            // Needs the view to exist. Nothing happens until setArtworks has set an adapter.
            // Example: the filter "ba" matches the title "Barock" regardless of case, while an
            // empty filter keeps every artwork.
            if(requireView().findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list)?.adapter!=null){
                val filtered = it.filter {artwork -> artwork.title.contains(filterText, true) }
                (requireView().findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list).adapter as ArtworkListAdapter).filter(filtered)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        adapter = requireView().findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list).adapter
    }

    override fun onStart() {
        super.onStart()
        if(adapter!=null)requireView().findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list).adapter = adapter
    }

    /**
     * Must be called after onViewCreated, because requireView throws before the view exists. A
     * second call keeps the first adapter and listener and only updates the list through
     * filterList.
     */
    fun setArtworks(artworks: List<Artwork>, listener: ArtworkListAdapter.OnArtworkClicked) {
        if(requireView().findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list)?.adapter==null)
            requireView().findViewById<RecyclerView>(de.bratanex.kunstfuehrer.R.id.bottom_sheet_art_list)?.adapter = ArtworkListAdapter(artworks, listener)
        this.artworks = artworks
        filterList(filterText)//this reinitializes the filter-relation between the artwork list and the adapter
    }
}
