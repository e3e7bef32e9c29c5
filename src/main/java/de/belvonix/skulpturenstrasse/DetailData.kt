package de.belvonix.skulpturenstrasse

/**
 * Wrapper holding a list of ArtworkDetail in its data field.
 */
class DetailData(val data: List<ArtworkDetail>)
