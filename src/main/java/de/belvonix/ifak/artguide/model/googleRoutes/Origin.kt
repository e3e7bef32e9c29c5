/*
 * Wraps a single Location, with the same shape as Destination.
 */
package de.belvonix.ifak.artguide.model.googleRoutes

data class Origin(
    val location: Location
)
