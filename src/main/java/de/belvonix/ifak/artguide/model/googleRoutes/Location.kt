/*
 * Wraps a single LatLng value as the location of a route point.
 */
package de.belvonix.ifak.artguide.model.googleRoutes

data class Location(
    val latLng: LatLng
)
