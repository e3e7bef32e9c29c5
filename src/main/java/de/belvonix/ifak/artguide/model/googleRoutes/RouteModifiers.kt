/*
 * Three flags telling the routing which road features to avoid.
 */
package de.belvonix.ifak.artguide.model.googleRoutes

data class RouteModifiers(
    val avoidFerries: Boolean,
    val avoidHighways: Boolean,
    val avoidTolls: Boolean
)
