package model.googleRoutes

/**
 * routes may be empty, so taking the first route needs a check.
 */
data class RoutesResponst(
    val routes: List<Route>
)
