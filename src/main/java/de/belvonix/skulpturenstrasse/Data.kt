package de.belvonix.skulpturenstrasse

/**
 * Wrapper holding a list of Artwork in its data field.
 */
class Data(val data: List<Artwork>)
