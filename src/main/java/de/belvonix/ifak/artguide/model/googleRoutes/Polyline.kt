/*
 * Gson maps the encodedPolyline JSON field here; it stays null when absent.
 */
package de.belvonix.ifak.artguide.model.googleRoutes

import com.google.gson.annotations.SerializedName

data class Polyline(
    @SerializedName("encodedPolyline")
    var encodedPolyline: String? = null
)
