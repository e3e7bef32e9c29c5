// Stand-in for the Google Play services map renderer's GoogleMap, which needs Play services that
// these machines lack. Run and test class path only, under the real name, so the app and
// android-maps-utils call it unchanged. It keeps what the map holds (markers, polylines, camera,
// map type, my-location flag, listeners, UiSettings) with only the members they call, checks a
// style as the real map does, and tells the camera-idle listener after each camera change.
// Nothing is rendered but SupportMapFragment's plain drawing.
package com.google.android.gms.maps

import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONException

class GoogleMap internal constructor(private val view: View) {

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** What the map shows now, in the order it was added. */
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        private set
    var mapType = MAP_TYPE_NORMAL
        set(value) {
            field = value
            changed()
        }
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()

    val projection: Projection
        get() = Projection(cameraPosition, view.width, view.height, view.resources.displayMetrics.density)

    private var onCameraIdleListener: OnCameraIdleListener? = null
    private var onMarkerClickListener: OnMarkerClickListener? = null

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also { markers += it; changed() }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also { polylines += it; changed() }

    /** Camera changes take effect at once; the idle listener hears of them from the main looper. */
    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.transform(cameraPosition)
        changed()
        mainHandler.post { onCameraIdleListener?.onCameraIdle() }
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    /** False for a style whose JSON is no array of style rules, as the real map answers. */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        if (style == null) return true
        val json = MapStyleOptions::class.java.declaredFields
            .first { it.type == String::class.java && !Modifier.isStatic(it.modifiers) }
            .apply { isAccessible = true }.get(style) as String
        return try {
            JSONArray(json)
            true
        } catch (e: JSONException) {
            false
        }
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        onCameraIdleListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        onMarkerClickListener = listener
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {}

    fun setOnInfoWindowLongClickListener(listener: OnInfoWindowLongClickListener?) {}

    fun setOnMarkerDragListener(listener: OnMarkerDragListener?) {}

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {}

    /**
     * A user's tap on a marker: the click listener may consume it; otherwise the map centres on the
     * marker and opens its info window.
     */
    fun performMarkerClick(marker: Marker) {
        if (onMarkerClickListener?.onMarkerClick(marker) == true) return
        moveCamera(CameraUpdateFactory.newLatLng(marker.position))
        marker.showInfoWindow()
    }

    internal fun changed() {
        view.postInvalidate()
    }

    interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    interface OnInfoWindowLongClickListener {
        fun onInfoWindowLongClick(marker: Marker)
    }

    interface OnMarkerDragListener {
        fun onMarkerDragStart(marker: Marker)
        fun onMarkerDrag(marker: Marker)
        fun onMarkerDragEnd(marker: Marker)
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }
}

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled = true
}

/** Under the real name too, so that its map is this stand-in for every caller. */
fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
