/*
 * Gson maps artist JSON onto this record. Every field is nullable and defaults to null, so absent
 * keys stay null, and the record can be passed on as Serializable.
 */
package de.belvonix.skulpturenstrasse.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class DetailArtist : Serializable {
    @SerializedName("id")
    val id: Int? = null

    /**
     * The JSON key title fills name.
     */
    @SerializedName("title")
    val name: String? = null

    @SerializedName("bio")
    val bio: String? = null

    @SerializedName("images")
    val images: List<DetailImage>? = null

    @SerializedName("url")
    val url: String? = null

    @SerializedName("slug")
    val slug: String? = null

}
