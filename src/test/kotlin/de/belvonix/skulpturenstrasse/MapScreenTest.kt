package de.belvonix.skulpturenstrasse

import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The map screen's jobs, each from the start of ClusteringActivity. */
class MapScreenTest : AppTest() {

    private fun ClusteringActivity.list() = findViewById<RecyclerView>(R.id.bottom_sheet_art_list)

    private fun ClusteringActivity.markerTitles() = mMap.markers.filter { it.isVisible }.map { it.title }

    @Test
    fun artworksLoadSignedAndOnlyPointsWithAPositionBecomeMarkersAndRows() {
        serveList(point(1, "Nordstein", 49.9, 7.9), point(2, "Südstein", 49.1, 7.1), point(3, "Ohne Ort", null, null))
        val activity = start<ClusteringActivity>()
        settle { activity.markerTitles().containsAll(listOf("Nordstein", "Südstein")) }

        val request = requests.first { it.path == "/skulpturen.json" }
        assertTrue(request.getHeader("Authorization")!!.startsWith("AWS4-HMAC-SHA256 Credential="))
        assertNotNull(request.getHeader("x-amz-security-token"))
        assertEquals(setOf("Startpunkt", "Nordstein", "Südstein"), activity.markerTitles().toSet())
        assertEquals(listOf("Nordstein", "Südstein"), activity.list().rows().map { it.text(R.id.artpiece_title) }.sorted())
    }
}
