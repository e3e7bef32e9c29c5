/*
 * Serializable detail record of one artwork. It adds description, year, material, a kuenstler list
 * and images to the list fields; coordinates and city may be null.
 */
package de.belvonix.skulpturenstrasse

import java.io.Serializable

class ArtworkDetail(val id: String,
                    val title: String,
                    val lat: String?,
                    val lng: String?,
                    val city: String?,
                    val url: String,
                    val description: String,
                    val year: String,
                    val material: String,
                    val kuenstler: List<Kuenstler>,
                    val images: List<Image>) : Serializable
