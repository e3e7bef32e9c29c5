/*
 * Checks MainActivity, the older map screen, against the local server, together with the Artwork
 * distance and sort rules it relies on. Each screen test waits on artworks becoming non-null,
 * which marks the list as loaded. The map helper waits on the asynchronous map callback. Tests
 * that hold a server answer close the screen first and then release the answer late. The crash
 * check in AppTest fails the test if that late answer throws on a background thread.
 */
package de.belvonix.skulpturenstrasse

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import de.belvonix.skulpturenstrasse.adapter.GalleryAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The legacy map screen, MainActivity, started by explicit intent, and the rules it rests on. */
class LegacyScreenTest : AppTest() {

    private fun MainActivity.titles() = findViewById<RecyclerView>(R.id.bottom_sheet_art_list).rows().map { it.text(R.id.artpiece_title) }

    /**
     * getMapAsync delivers its callback through the main looper. settle keeps idling the looper
     * until the callback has set the map.
     */
    private fun MainActivity.map(): GoogleMap {
        var map: GoogleMap? = null
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        settle { map != null }
        return map!!
    }

    @Test
    fun theListIsReadUnsignedAndShowsMarkersAndRowsThatTheSearchFilters() {
        serveList(point(1, "Stele", 49.9, 7.9), point(2, "Ohne Ort", null, null))
        val activity = start<MainActivity>()
        settle { activity.artworks != null }

        // Unlike ClusteringActivity, this screen fetches the list without an Authorization header.
        assertNull(requests.first { it.path == "/skulpturen.json" }.getHeader("Authorization"))
        // Only the point with a position becomes a marker, yet both points become rows.
        assertEquals(listOf("Stele"), activity.map().markers.map { it.title })
        assertEquals(listOf("Ohne Ort", "Stele"), activity.titles().sorted())
        // "sTE" matches "Stele" regardless of case and drops "Ohne Ort".
        activity.findViewById<EditText>(R.id.bottom_sheet_art_search).setText("sTE")
        assertEquals(listOf("Stele"), activity.titles())
    }

    @Test
    fun aRowTapShowsTheArtworkInfoAndAGalleryResultMovesItsPager() {
        serveList(point(1, "Stele", 49.9, 7.9))
        serveDetail(1, 7, "a.png", "b.png")
        val activity = start<MainActivity>()
        settle { activity.artworks != null }
        activity.findViewById<RecyclerView>(R.id.bottom_sheet_art_list).rows()[0].performClick()
        // The fragment is looked up again on each call, because the sliding layer can swap its
        // fragment while the test waits.
        val info = { activity.supportFragmentManager.findFragmentById(R.id.slidingLayer1) as? InfoFragment }
        settle { info()?.view?.text(R.id.artpiece_info)?.contains("Granit") == true }
        val view = info()!!.requireView()

        // The title shown comes from the list entry "Stele", not from the detail's "Werk 1".
        assertShowsDetail(view, "Stele")
        val pager = view.findViewById<ViewPager>(R.id.artpiece_gallery)
        (pager.adapter as GalleryAdapter).instantiateItem(pager, 0).let { (it as View).performClick() }
        // Clicking a gallery page starts the fullscreen gallery for a result. Handing back
        // position 1 must move the pager to page 1.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("position", 1))
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun closingTheInfoBeforeItsDetailAnswersLeavesTheAppRunning() {
        serveList(point(1, "Stele", 49.9, 7.9))
        serveDetail(1, 7)
        // The detail answer is held, so the close below happens before any data arrives.
        hold("/artworks/1.json")
        val activity = start<MainActivity>()
        settle { activity.artworks != null }
        activity.findViewById<RecyclerView>(R.id.bottom_sheet_art_list).rows()[0].performClick()
        settle { activity.supportFragmentManager.findFragmentById(R.id.slidingLayer1)?.view != null }

        activity.findViewById<View>(R.id.button_close).performClick()
        settle { activity.supportFragmentManager.findFragmentById(R.id.slidingLayer1) is ArtworkListFragment }
        // The late answer then reaches a screen whose info view is gone.
        release("/artworks/1.json")
    }

    @Test
    fun aRecreatedScreenKeepsOneListAndFillsIt() {
        serveList(point(1, "Stele", 49.9, 7.9))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle { controller.get().artworks != null }
        val activity = controller.recreate().get()

        settle { activity.artworks != null }
        // After recreation there must be exactly one list fragment, not one restored plus one
        // newly added.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is ArtworkListFragment })
        assertEquals(listOf("Stele"), activity.titles())
    }

    @Test
    fun artworksKeepTheirDistanceWithoutAPositionLoseItWithoutACityAndSortUnknownLast() {
        // Near sits 0.001° north and east of here, about 111 m by 73 m, which is roughly 133 m and
        // inside 100 to 200 m.
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 49.0; longitude = 7.0 }
        val near = Artwork("1", "Nah", "49.001", "7.001", "Stadt", "u", "j", -1f)
        val far = Artwork("2", "Fern", "49.9", "7.9", "Stadt", "u", "j", -1f)
        val noCity = Artwork("3", "Ohne Stadt", "49.0", "7.0", null, "u", "j", 5f)
        listOf(near, far, noCity).forEach { it.updateDistance(here) }
        val nearDistance = near.distance
        // A null position leaves the last distance in place.
        near.updateDistance(null)

        assertTrue(nearDistance in 100f..200f)
        assertEquals(nearDistance, near.distance)
        // An artwork without a city ends with -1 after an update, even though it started at 5.
        assertEquals(-1f, noCity.distance)
        // Artwork acts as a Comparator, putting known distances nearest first and -1 last.
        assertEquals(listOf("Nah", "Fern", "Ohne Stadt"), listOf(noCity, far, near).sortedWith(Artwork).map { it.title })
    }

    @Test
    fun theSearchStaysOnTheListThatALocationUpdateSorts() {
        serveList(point(1, "Stele Nord", 49.9, 7.9), point(2, "Tor", 49.5, 7.5), point(3, "Stele Süd", 49.001, 7.001))
        // From latitude 60, Stele Nord at 49.9 is nearer than Stele Süd at 49.001, so it is listed
        // first.
        grantLocation(60.0, 7.0)
        val activity = start<MainActivity>()
        settle { activity.artworks != null }
        activity.findViewById<EditText>(R.id.bottom_sheet_art_search).setText("stele")
        assertEquals(listOf("Stele Nord", "Stele Süd"), activity.titles())
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 49.0; longitude = 7.0 })

        // After the move to 49, 7 the order flips, and the "stele" filter still hides Tor.
        settle { activity.titles() == listOf("Stele Süd", "Stele Nord") }
    }
}
