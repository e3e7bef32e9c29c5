/*
 * Pairs one Geometry with its Properties and a type label in a single record.
 */
package model

data class SkulpturenWeg(
    val geometry: Geometry,
    val properties: Properties,
    val type: String
)
