/*
 * Shows a list of PioPoint entries as rows with title, city and a formatted distance, and passes a
 * tapped row's item to an OnPointClicked listener, then hides the soft keyboard. The whole list is
 * swapped through filter, which rebinds every row.
 */
package de.belvonix.skulpturenstrasse.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.belvonix.skulpturenstrasse.R
import de.belvonix.skulpturenstrasse.model.PioPoint

import java.text.DecimalFormat

import org.jetbrains.anko.AnkoLogger

class PioPointListAdapter(private var items: List<PioPoint>, private val listener: OnPointClicked) : RecyclerView.Adapter<PioPointListAdapter.PointViewHolder>(), AnkoLogger {


    companion object {
        /**
         * Shared by all adapter instances; with the default locale's separators, 1000 formats as
         * "1000 m".
         */
        var numberFormatMeter = DecimalFormat("###0 m")
        var numberFormatKM = DecimalFormat("##0.00 km")
    }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PointViewHolder =
            PointViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_artpiece, parent, false)
            )

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: PointViewHolder, position: Int) {
            val pioPoint = items[position]
            holder.title.text = pioPoint.title
            holder.subtitle.text = pioPoint.city
            // The listener is set again on every bind, so a recycled row always reports the item
            // it now shows.
            holder.itemView.setOnClickListener {
                listener.onPointClicked(pioPoint)
                hideKeyboard(it)
            }
            val distance = pioPoint.distance
            // Over 1000 shows kilometres with two decimals, e.g. 2500 becomes 2.50 km. Exactly
            // 1000 still falls to metres, and any negative distance shows the unknown string.
            if (distance > 1000) {
                holder.distance.text = numberFormatKM.format(distance / 1000.0)
            } else if (distance >= 0) {
                holder.distance.text = numberFormatMeter.format(distance)
            } else {
                holder.distance.text = holder.distance.context.getString(R.string.unknown)
            }
        }

        fun filter(items: List<PioPoint>) {
            // The list is replaced, not copied, and the full refresh redraws all rows.
            this.items = items
            notifyDataSetChanged()
        }

    inner class PointViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.artpiece_title)
            val subtitle: TextView = view.findViewById(R.id.artpiece_subtitle)
            val distance: TextView = view.findViewById(R.id.artpiece_distance)
        }

    interface OnPointClicked {
            fun onPointClicked(artwork: PioPoint)
        }
    }

/**
 * Uses the tapped view's window token; flag 0 sets no extra hide conditions.
 */
fun hideKeyboard(view: View) {
    val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}
