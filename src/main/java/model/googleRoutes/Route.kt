/*
 * Wraps one Polyline, the only data kept for each route.
 */
package model.googleRoutes

import de.belvonix.ifak.artguide.model.googleRoutes.Polyline

data class Route(
    val polyline: Polyline
)
