/*
 * Groups the fields of a route query, from endpoints and stops to routing, travel mode and units.
 */
package de.belvonix.ifak.artguide.model.googleRoutes

data class GoogleRoutes(
    val computeAlternativeRoutes: Boolean,
    val destination: Destination,
    val intermediates: List<Intermediate>,
    val languageCode: String,
    val origin: Origin,
    val routeModifiers: RouteModifiers,
    val routingPreference: String,
    val travelMode: String,
    val units: String
)
