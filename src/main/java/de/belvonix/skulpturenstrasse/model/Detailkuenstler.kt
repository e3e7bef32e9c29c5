/*
 * Gson maps an entry of DetailArtwork.kuenstler onto this record; all fields are nullable, and
 * jsonUrl is kept as a plain string.
 */
package de.belvonix.skulpturenstrasse.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Detailkuenstler : Serializable {
    @SerializedName("id")
    val id: Int? = null

    @SerializedName("name")
    val name: String? = null

    @SerializedName("jsonUrl")
    val jsonUrl: String? = null
}
