/*
 * Holds one parsed route's polyline; it starts as an empty Polyline.
 */
package de.belvonix.ifak.artguide.model.googleRoutes

import com.google.gson.annotations.SerializedName

data class Routes(
    @SerializedName("polyline")
    var polyline: Polyline? = Polyline()
)
