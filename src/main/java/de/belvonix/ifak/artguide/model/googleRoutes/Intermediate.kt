/*
 * Pairs one intermediate location with a via flag for a route query.
 */
package de.belvonix.ifak.artguide.model.googleRoutes

data class Intermediate(
    val location: Location,
    val via: Boolean
)
