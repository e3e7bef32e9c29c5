/*
 * Serializable pair of an image description and its url.
 */
package de.belvonix.skulpturenstrasse

import java.io.Serializable

class Image (val description: String, val url: String) : Serializable
