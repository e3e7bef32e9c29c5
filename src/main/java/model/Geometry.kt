/*
 * Holds a list of points, each a list of doubles, plus a type label.
 */
package model

data class Geometry(
    val coordinates: List<List<Double>>,
    val type: String
)
