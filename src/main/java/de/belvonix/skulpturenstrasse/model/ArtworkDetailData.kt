/*
 * Holds a list of ArtworkDetail entries, exposed unchanged through data.
 */
package de.belvonix.skulpturenstrasse.model

import de.belvonix.skulpturenstrasse.ArtworkDetail

class ArtworkDetailData (data: List<ArtworkDetail>) {
    val data: List<ArtworkDetail> = data
}
