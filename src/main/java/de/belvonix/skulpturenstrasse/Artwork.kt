/*
 * Holds one artwork with its coordinates as strings and a mutable distance. updateDistance fills
 * the distance from the last known position, and the companion comparator sorts artworks by that
 * distance.
 */
package de.belvonix.skulpturenstrasse

import android.location.Location
import java.io.Serializable
import java.util.Comparator

class Artwork(val id: String, val title: String, val lat: String?, val lng: String?, val city: String?, val url: String, val jsonUrl: String, var distance: Float) : Serializable {
    fun updateDistance(lastLocation: Location?){
        // If lat, lng or city is missing, the distance is set to -1 even when a position is known.
        if(lat==null||lng==null||city==null){//Missing information
            distance = -1f
            return
        }
        val artworkLocation = Location("ArtworkLocation")
        artworkLocation.latitude = lat.toDouble()
        artworkLocation.longitude = lng.toDouble()
        // A null position returns before assigning, so the artwork keeps its earlier distance,
        // such as the constructor value.
        if(lastLocation==null)return//no position
        distance = lastLocation.distanceTo(artworkLocation)
    }
    companion object : Comparator<Artwork>{
        override fun compare(o1: Artwork, o2: Artwork): Int {
            // Example: with distances 5 and -1 the result is -1*(5 compared with -1) = -1, so 5
            // sorts first. Two -1 values compare equal.
            return if (o1.distance<0f || o2.distance<0f) -1 * o1.distance.compareTo(o2.distance) else o1.distance.compareTo(o2.distance)//show invalid distances (-1) always on bottom, not depending on ascending order
        }
    }
}
