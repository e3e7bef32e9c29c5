/*
 * Top-level parsed response: the list of routes, empty when none arrive.
 */
package de.belvonix.ifak.artguide.model.googleRoutes

import com.google.gson.annotations.SerializedName

data class RoutesResponse(
    @SerializedName("routes")
    var routes: ArrayList<Routes> = arrayListOf()
)
