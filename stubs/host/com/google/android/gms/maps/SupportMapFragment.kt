// Stand-in for the Google Play services map renderer's SupportMapFragment, which needs Play
// services that these machines lack. Run and test class path only, under the real name: its view
// hands the stand-in GoogleMap over through getMapAsync, and draws it plainly (visible polylines
// as lines, visible markers as their icons or a red dot, satellite type as a darker ground); there are no tiles.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.dynamic.ObjectWrapper

open class SupportMapFragment : Fragment() {

    private var map: GoogleMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapView(inflater.context).also { map = GoogleMap(it).apply { it.map = this } }

    /** Hands the map over from the main looper, once the fragment's view holds it. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { map?.let(callback::onMapReady) ?: getMapAsync(callback) }
    }

    private class MapView(context: Context) : View(context) {
        lateinit var map: GoogleMap
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.SQUARE }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(if (map.mapType == GoogleMap.MAP_TYPE_SATELLITE) Color.rgb(70, 90, 60) else Color.rgb(236, 232, 220))
            val projection = map.projection
            for (line in map.polylines.filter { it.isVisible }.sortedBy { it.zIndex }) {
                paint.color = line.color
                paint.strokeWidth = line.width
                line.points.map(projection::toScreenLocation).zipWithNext { a, b ->
                    canvas.drawLine(a.x.toFloat(), a.y.toFloat(), b.x.toFloat(), b.y.toFloat(), paint)
                }
            }
            for (marker in map.markers.filter { it.isVisible }) {
                val icon = marker.icon?.let { ObjectWrapper.unwrap<Any>(it.zza()) }
                val bitmap = if (icon is Int) BitmapFactory.decodeResource(resources, icon) else icon as? Bitmap
                val at = projection.toScreenLocation(marker.position)
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, at.x - bitmap.width / 2f, at.y - bitmap.height.toFloat(), null)
                } else { // the default marker
                    paint.color = Color.RED
                    canvas.drawCircle(at.x.toFloat(), at.y.toFloat(), 12f, paint)
                }
            }
        }
    }
}
