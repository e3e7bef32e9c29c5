/*
 * A map point read from JSON by Gson and handed to map clustering as a ClusterItem. getPosition
 * builds its LatLng from the string coordinates on every call. updateDistance stores the metres to
 * a given location, and the companion Comparator uses that value to order points nearest first.
 */
package de.belvonix.skulpturenstrasse.model

import android.location.Location

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import com.google.maps.android.clustering.ClusterItem

import java.io.Serializable
import java.util.Comparator

class PioPoint : ClusterItem, Serializable {

    @SerializedName("id")
    val id: Int? = null

    @SerializedName("title")
    val mTitle: String? = null

    @SerializedName("lat")
    val lat: String? = null

    @SerializedName("lng")
    val lng: String? = null

    @SerializedName("city")
    val city: String? = null

    @SerializedName("jsonUrl")
    val mJsonUrl: String? = null

    /**
     * Transient, so serialization skips it; it stays uninitialised until getPosition parses
     * coordinates, so a point with null lat or lng throws on first access.
     */
    @Transient
    lateinit var mPosition: LatLng

    var mSnippet = ""

    /**
     * -1 marks an unknown distance.
     */
    var distance : Float = -1f

    fun updateDistance(lastLocation: Location?) {
        // city is required too; a point without a city gets -1 even when it has coordinates.
        if(lat == null || lng == null || city == null) {
            distance = -1f
            return
        }
        val pioLocation = Location("ArtworkLocation")
        pioLocation.latitude = lat.toDouble()
        pioLocation.longitude = lng.toDouble()
        // With a null location, the previous distance is kept.
        if(lastLocation != null) {
            distance = lastLocation.distanceTo(pioLocation)
        }
    }

    override fun getPosition(): LatLng {
        if(lat != null && lng != null) {
            mPosition = LatLng(lat.toDouble(), lng.toDouble())
        }
        return mPosition
    }

    override fun getTitle(): String? {
        return mTitle
    }

    override fun getSnippet(): String? {
        return mSnippet
    }

    // Points without a known distance (negative) are sorted last
    companion object : Comparator<PioPoint> {
        override fun compare(o1: PioPoint, o2: PioPoint): Int {

            // Example: distances 5 and -1 give 5.compareTo(-1) = 1, negated to -1, so 5 sorts
            // first; two -1 values compare equal.
            if(o1.distance < 0 || o2.distance < 0) {
                return o1.distance.compareTo(o2.distance) * -1
            }
            return o1.distance.compareTo(o2.distance)
        }
    }
}
