// Stand-in for the Google Play services map renderer's CameraUpdate and CameraUpdateFactory, which
// need Play services that these machines lack. Run and test class path only, under the real
// names: an update is a change of the camera position that the stand-in GoogleMap applies.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(internal val transform: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.zoom, it.tilt, it.bearing) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { CameraPosition(latLng, zoom, it.tilt, it.bearing) }

    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate { CameraPosition(it.target, zoom, it.tilt, it.bearing) }

    @JvmStatic
    fun zoomBy(amount: Float) = CameraUpdate { CameraPosition(it.target, it.zoom + amount, it.tilt, it.bearing) }
}
