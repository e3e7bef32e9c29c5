/*
 * Shows Artwork items in a RecyclerView, inflating one row per item and filling in the title, city
 * and a formatted distance. Row taps are passed to the OnArtworkClicked listener, and filter swaps
 * in a new list and redraws all rows.
 */
package de.belvonix.skulpturenstrasse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import org.jetbrains.anko.AnkoLogger

class ArtworkListAdapter(private var items: List<Artwork>, private val listener: OnArtworkClicked) : RecyclerView.Adapter<ArtworkListAdapter.ArtworkViewHolder>(), AnkoLogger {
    interface OnArtworkClicked {
        fun onArtworkClicked(artwork: Artwork)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArtworkViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_artpiece, parent, false)
        return ArtworkViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ArtworkViewHolder, position: Int) {
        val artwork = items[position]
        holder.title.text = artwork.title
        holder.subtitle.text = artwork.city
        holder.itemView.setOnClickListener{
            listener.onArtworkClicked(artwork)
        }
        // A distance above 1000 m shows in km: 1534 becomes 1.53 km under DecimalFormat's default
        // HALF_EVEN rounding. From 0 to 1000 it shows in meters, so exactly 1000 shows as 1000 m.
        // Negative values, such as the -1 from updateDistance, show the unknown string.
        if(artwork.distance > 1000f){ holder.distance.text = numberFormatKM.format(artwork.distance / 1000.0) }
        else if(artwork.distance>=0){ holder.distance.text = numberFormatMeter.format(artwork.distance) }
        else{ holder.distance.text = holder.distance.context.getString(R.string.unknown) }
    }

    inner class ArtworkViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val title: TextView = view.findViewById(R.id.artpiece_title)
        val subtitle: TextView = view.findViewById(R.id.artpiece_subtitle)
        val distance: TextView = view.findViewById(R.id.artpiece_distance)
    }

    /**
     * Replaces the list reference without copying it and calls notifyDataSetChanged, so every
     * visible row rebinds.
     */
    fun filter(items: List<Artwork>){
        this.items = items
        notifyDataSetChanged()
    }
    companion object{
        /**
         * The formats sit in the companion, so all adapter instances share them and can change
         * them.
         */
        var numberFormatMeter = DecimalFormat("###0 m")
        var numberFormatKM = DecimalFormat("##0.00 km")
    }
}
