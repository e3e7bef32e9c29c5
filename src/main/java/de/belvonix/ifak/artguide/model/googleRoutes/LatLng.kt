/*
 * Holds one point as a latitude and longitude pair of doubles.
 */
package de.belvonix.ifak.artguide.model.googleRoutes

data class LatLng(
    val latitude: Double,
    val longitude: Double
)
