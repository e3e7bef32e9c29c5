// Stand-in for the Google Play services map renderer's Projection, which needs Play services that
// these machines lack. Run and test class path only, under the real name: Web Mercator around the
// camera's target, over a map view of the given size.
package com.google.android.gms.maps

import android.graphics.Point
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class Projection internal constructor(
    private val camera: CameraPosition,
    private val width: Int,
    private val height: Int,
    density: Float
) {
    /** The world's width in pixels at the camera's zoom: 256 dp at zoom 0, doubling per level. */
    private val worldSize = 256.0 * density * 2.0.pow(camera.zoom.toDouble())

    private fun worldX(latLng: LatLng) = (latLng.longitude + 180.0) / 360.0 * worldSize

    private fun worldY(latLng: LatLng) =
        (1.0 - ln(tan(PI / 4 + Math.toRadians(latLng.latitude) / 2)) / PI) / 2.0 * worldSize

    fun toScreenLocation(latLng: LatLng) = Point(
        (worldX(latLng) - worldX(camera.target) + width / 2.0).toInt(),
        (worldY(latLng) - worldY(camera.target) + height / 2.0).toInt()
    )

    fun fromScreenLocation(point: Point): LatLng {
        val x = point.x - width / 2.0 + worldX(camera.target)
        val y = point.y - height / 2.0 + worldY(camera.target)
        val latitude = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y / worldSize))) - PI / 2)
        return LatLng(latitude, x / worldSize * 360.0 - 180.0)
    }

    val visibleRegion: VisibleRegion
        get() {
            val farLeft = fromScreenLocation(Point(0, 0))
            val farRight = fromScreenLocation(Point(width, 0))
            val nearLeft = fromScreenLocation(Point(0, height))
            val nearRight = fromScreenLocation(Point(width, height))
            return VisibleRegion(nearLeft, nearRight, farLeft, farRight, LatLngBounds(nearLeft, farRight))
        }
}
