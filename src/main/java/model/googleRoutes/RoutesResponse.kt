/*
 * Holds the routes as a list of Route values, possibly empty.
 */
package model.googleRoutes

data class RoutesResponse(
    val routes: List<Route>
)
