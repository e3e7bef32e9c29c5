/*
 * Serializable record of an artist with text fields and images.
 */
package de.belvonix.skulpturenstrasse

import java.io.Serializable

class ArtistDetail(val id: String, val name: String, val slug: String, val url: String, val bio: String, val images: List<Image>) : Serializable
