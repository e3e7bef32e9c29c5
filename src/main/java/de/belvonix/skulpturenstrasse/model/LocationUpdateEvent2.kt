package de.belvonix.skulpturenstrasse.model

import android.location.Location

/**
 * Event which is fired when a location update occurred.
 */
class LocationUpdateEvent2 (location: Location) {
    /**
     * The location is non-null, so subscribers need no null check.
     */
    val location : Location = location
}
