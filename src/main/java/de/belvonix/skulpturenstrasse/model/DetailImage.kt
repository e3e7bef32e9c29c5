/*
 * Nullable image url and description, used in both DetailArtist and DetailArtwork image lists.
 */
package de.belvonix.skulpturenstrasse.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class DetailImage : Serializable {

    @SerializedName("url")
    val url: String? = null

    @SerializedName("description")
    val description: String? = null
}
