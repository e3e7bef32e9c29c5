/*
 * Wraps a single Location, with the same shape as Origin.
 */
package de.belvonix.ifak.artguide.model.googleRoutes

data class Destination(
    val location: Location
)
