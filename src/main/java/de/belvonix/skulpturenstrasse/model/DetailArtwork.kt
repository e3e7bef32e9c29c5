/*
 * Gson maps artwork JSON onto this record. Every field is nullable and defaults to null, so
 * missing keys leave nulls that callers must handle.
 */
package de.belvonix.skulpturenstrasse.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class DetailArtwork : Serializable {
    @SerializedName("id")
    val id: Int? = null

    @SerializedName("title")
    val title: String? = null

    @SerializedName("year")
    val year: String? = null

    /**
     * The kuenstler key holds a list of Detailkuenstler references, each with its own id, name and
     * jsonUrl.
     */
    @SerializedName("kuenstler")
    val kuenstler: List<Detailkuenstler>? = null

    @SerializedName("material")
    val material: String? = null

    @SerializedName("description")
    val description: String? = null

    @SerializedName("city")
    val city: String? = null

    /**
     * Coordinates arrive as strings and must be parsed before any numeric use.
     */
    @SerializedName("lat")
    val lat: String? = null

    @SerializedName("lng")
    val lng: String? = null

    @SerializedName("images")
    val images: List<DetailImage>? = null

    @SerializedName("url")
    val url: String? = null
}
