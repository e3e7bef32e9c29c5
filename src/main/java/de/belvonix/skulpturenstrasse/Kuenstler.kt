/*
 * Serializable holder for an id, a name and a JSON URL.
 */
package de.belvonix.skulpturenstrasse

import java.io.Serializable

class Kuenstler constructor(val id:String, val name:String, val jsonUrl:String) : Serializable {
}
