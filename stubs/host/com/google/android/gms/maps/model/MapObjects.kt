// Stand-in for the Google Play services map renderer's Marker and Polyline, which need Play
// services that these machines lack. Run and test class path only, under the real names: each
// keeps what its options gave at the time it was added, as the real map does, and what is set
// later, with only the members the app and android-maps-utils call.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position: LatLng = options.position
        set(value) {
            field = value
            map.changed()
        }
    var title: String? = options.title
    var snippet: String? = options.snippet
    var icon: BitmapDescriptor? = options.icon
        set(value) {
            field = value
            map.changed()
        }
    var isVisible = options.isVisible
        set(value) {
            field = value
            map.changed()
        }
    var isInfoWindowShown = false
        private set

    /** Only one info window is open on a map at a time. */
    fun showInfoWindow() {
        map.markers.forEach { it.isInfoWindowShown = false }
        isInfoWindowShown = true
    }

    fun remove() {
        map.markers.remove(this)
        map.changed()
    }
}

class Polyline internal constructor(private val map: GoogleMap, options: PolylineOptions) {
    val points: List<LatLng> = ArrayList(options.points)
    val color = options.color
    val width = options.width
    val zIndex = options.zIndex
    var isVisible = options.isVisible
        set(value) {
            field = value
            map.changed()
        }
}
