/*
 * Carries a new device location over EventBus to subscribers such as InfoFragment.
 */
package de.belvonix.skulpturenstrasse

import android.location.Location

class LocationUpdateEvent(val location: Location) {}
