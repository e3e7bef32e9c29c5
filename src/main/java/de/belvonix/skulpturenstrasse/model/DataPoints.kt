/*
 * Wraps an ArrayList of PioPoint by reference, so changes to it are shared.
 */
package de.belvonix.skulpturenstrasse.model

class DataPoints (data: ArrayList<PioPoint>) {
    val data : ArrayList<PioPoint> = data
}
