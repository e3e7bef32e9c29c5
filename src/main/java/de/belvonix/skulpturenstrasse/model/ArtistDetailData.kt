/*
 * Holds a list of ArtistDetail entries, exposed unchanged through data.
 */
package de.belvonix.skulpturenstrasse.model

import de.belvonix.skulpturenstrasse.ArtistDetail

class ArtistDetailData (data: List<ArtistDetail>) {
    val data: List<ArtistDetail> = data
}
