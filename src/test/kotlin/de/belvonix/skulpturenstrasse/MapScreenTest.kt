/*
 * Starts ClusteringActivity against the local server for each job the map screen has: signed
 * loading, markers and rows, the trail and its menu, location and distances, search and the scale
 * button, the detail and artist tabs, and the fullscreen gallery. Screen state is read through
 * mMap, the list's bound rows and the fragment in the sliding layer. openDetail waits until the
 * detail text holds "Granit", which marks the artwork answer as shown. Tests that hold or empty an
 * answer rely on AppTest's crash check to catch exceptions on background threads.
 */
package de.belvonix.skulpturenstrasse

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import com.wunderlist.slidinglayer.SlidingLayer
import de.belvonix.skulpturenstrasse.adapter.FullscreenGalleryActivity
import de.belvonix.skulpturenstrasse.adapter.GalleryAdapter
import de.belvonix.skulpturenstrasse.fragments.ArtworkListFragmentV2
import de.belvonix.skulpturenstrasse.fragments.DetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The map screen's jobs, each from the start of ClusteringActivity. */
class MapScreenTest : AppTest() {

    private fun ClusteringActivity.rows() = findViewById<RecyclerView>(R.id.bottom_sheet_art_list).rows()

    private fun ClusteringActivity.titles() = rows().map { it.text(R.id.artpiece_title) }

    /**
     * Only visible markers are counted, so hidden markers never show up in the titles.
     */
    private fun ClusteringActivity.markerTitles() = mMap.markers.filter { it.isVisible }.map { it.title }

    /**
     * Returns null while the sliding layer holds the list or any other fragment.
     */
    private fun ClusteringActivity.detail() =
        supportFragmentManager.findFragmentById(R.id.slidingLayer1) as? DetailFragment

    /**
     * Clicking the menu button builds a popup; the shadow's latest popup menu is the one just
     * shown.
     */
    private fun ClusteringActivity.openMenu(): Menu {
        findViewById<View>(R.id.map_menu_button).performClick()
        return ShadowPopupMenu.getLatestPopupMenu().menu
    }

    /**
     * Calls the popup's listener directly with the item, as a tap on it would.
     */
    private fun click(item: MenuItem) {
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).onMenuItemClickListener.onMenuItemClick(item)
    }

    /**
     * Gives the resource id the drawable was created from, so icons can be compared by id.
     */
    private fun Drawable.resId() = shadowOf(this).createdFromResId

    /** Starts the map screen on one artwork with a detail and opens that detail from the list. */
    private fun openDetail(vararg images: String): DetailFragment {
        serveList(point(1, "Werk", 49.5, 7.5))
        serveDetail(1, 7, *images)
        val activity = start<ClusteringActivity>()
        settle { activity.artworks != null }
        activity.rows()[0].performClick()
        settle { activity.detail()?.view?.findViewById<TextView>(R.id.artpiece_info)?.text?.contains("Granit") == true }
        return activity.detail()!!
    }

    @Test
    fun artworksLoadSignedAndOnlyPointsWithAPositionBecomeMarkersAndRows() {
        serveList(point(1, "Nordstein", 49.9, 7.9), point(2, "Südstein", 49.1, 7.1), point(3, "Ohne Ort", null, null))
        val activity = start<ClusteringActivity>()
        settle { activity.markerTitles().containsAll(listOf("Nordstein", "Südstein")) }

        val request = requests.first { it.path == "/skulpturen.json" }
        // This screen signs its list request with SigV4 and sends a security token.
        assertTrue(request.getHeader("Authorization")!!.startsWith("AWS4-HMAC-SHA256 Credential="))
        assertNotNull(request.getHeader("x-amz-security-token"))
        // The "Startpunkt" marker is always there. "Ohne Ort" has no position, so it becomes
        // neither a marker nor a row.
        assertEquals(setOf("Startpunkt", "Nordstein", "Südstein"), activity.markerTitles().toSet())
        assertEquals(listOf("Nordstein", "Südstein"), activity.titles().sorted())
        activity.mMap.performMarkerClick(activity.mMap.markers.first { it.title == "Nordstein" })
        settle { activity.detail()?.view?.text(R.id.artpiece_title) == "Nordstein" }
    }

    @Test
    fun theTrailIsDrawnAsTwoLinesThatTheMenuHides() {
        val activity = start<ClusteringActivity>()
        // No list is served here, so the only polylines are the default /trail feature's two
        // lines.
        settle { activity.mMap.polylines.size == 2 }

        // The GeoJSON pairs are longitude first, so [7.0, 49.0] becomes LatLng(49.0, 7.0).
        val track = listOf(LatLng(49.0, 7.0), LatLng(49.5, 7.5), LatLng(50.0, 8.0))
        activity.mMap.polylines.forEach { assertEquals(track, it.points) }
        // The camera starts on the middle of the three trail points.
        assertEquals(LatLng(49.5, 7.5), activity.mMap.cameraPosition.target)
        val route = activity.openMenu().getItem(2)
        assertEquals("Wanderweg ausblenden", route.title.toString())
        click(route)
        assertTrue(activity.mMap.polylines.none { it.isVisible })
        assertEquals("Wanderweg einblenden", activity.openMenu().getItem(2).title.toString())
    }

    @Test
    fun aTrailAnswerWithAnErrorOrNoTrackLeavesTheTrailLoading() {
        // Null removes /trail so the server answers 404, and "" serves an empty body. Clearing
        // requests makes release wait for this run's own request.
        for (track in listOf(null, "")) {
            if (track == null) served.remove("/trail") else served["/trail"] = track
            requests.clear()
            val activity = start<ClusteringActivity>()
            release("/trail")
            // After either failure, the trail item keeps its loading title.
            assertEquals("Wanderweg wird geladen", activity.openMenu().getItem(2).title.toString())
        }
    }

    @Test
    fun theMapMenuSwitchesToSatelliteMarksItActiveAndCentresOnTheStart() {
        val activity = start<ClusteringActivity>()
        settle { activity.mMap.polylines.size == 2 }

        // Item 4 switches to satellite; item 3 then reads "Karte" for switching back.
        click(activity.openMenu().getItem(4))
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.mMap.mapType)
        val menu = activity.openMenu()
        assertEquals("Satellit (aktiv)", menu.getItem(4).title.toString())
        assertEquals("Karte", menu.getItem(3).title.toString())
        click(menu.findItem(R.id.route))
        // The route item centres on a fixed start position at zoom 15, not on the trail's middle.
        assertEquals(LatLng(49.48542827886685, 7.164239262382875), activity.mMap.cameraPosition.target)
        assertEquals(15f, activity.mMap.cameraPosition.zoom)
    }

    @Test
    fun aPositionFillsTheDistancesSortsTheListAndUpdatesAnOpenDetail() {
        // Nah is about 133 m away, Fern about 119 km (0.9° north by 0.9° east), and Ohne Stadt has
        // no city, so its distance stays unknown.
        serveList(point(1, "Fern", 49.9, 7.9), point(2, "Ohne Stadt", 49.5, 7.5, city = null), point(3, "Nah", 49.001, 7.001))
        serveDetail(3, 7)
        grantLocation(49.0, 7.0)
        val activity = start<ClusteringActivity>()
        // The list is sorted nearest first, and an unknown distance comes last.
        settle { activity.titles() == listOf("Nah", "Fern", "Ohne Stadt") && activity.mMap.polylines.size == 2 }

        val distances = activity.rows().map { it.text(R.id.artpiece_distance) }
        assertTrue(distances[0], distances[0].matches(Regex("1\\d\\d m")))
        assertTrue(distances[1], distances[1].matches(Regex("1\\d\\d[.,]\\d\\d km")))
        assertEquals("unbekannt", distances[2])
        // The location item turns on the my-location layer and centres on the device position.
        click(activity.openMenu().findItem(R.id.standort))
        assertTrue(activity.mMap.isMyLocationEnabled)
        assertEquals(LatLng(49.0, 7.0), activity.mMap.cameraPosition.target)
        activity.rows()[0].performClick()
        settle { activity.detail()?.view != null }
        // Moving onto Nah's exact position must update the distance in the already open detail.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 49.001; longitude = 7.001 })
        settle { activity.detail()!!.requireView().text(R.id.artpiece_distance) == "0 m" }
    }

    @Test
    fun aRefusedPermissionIsNotAskedForAgain() {
        val controller = Robolectric.buildActivity(ClusteringActivity::class.java).setup()
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

        // Feeding a denial back, then pausing and resuming, must not raise a new request. The last
        // request stays the same object.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        controller.pause().resume()
        assertSame(request, shadowOf(controller.get()).lastRequestedPermission)
    }

    @Test
    fun withLocationSwitchedOffADialogAsksToSwitchItOn() {
        grantLocation(49.0, 7.0)
        // Permission is granted but GPS is off, which is the case that shows the dialog.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        start<ClusteringActivity>()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Standortabfrage nicht aktiviert", shadowOf(dialog).title.toString())
    }

    @Test
    fun theSearchFiltersTitlesIgnoringCaseAndTheScaleButtonOpensAndClosesTheLayer() {
        serveList(point(1, "Roter Stein", 49.9, 7.9), point(2, "Blaues Tor", 49.1, 7.1))
        val activity = start<ClusteringActivity>()
        settle { activity.titles().size == 2 }
        val layer = activity.findViewById<SlidingLayer>(R.id.slidingLayer1)
        val scale = activity.findViewById<ImageButton>(R.id.button_scale)

        val search = activity.findViewById<EditText>(R.id.bottom_sheet_art_search)
        search.setText("rOT")
        assertEquals(listOf("Roter Stein"), activity.titles())
        assertTrue(layer.isClosed)
        val closedHeight = layer.height
        // Focusing the search opens the closed layer.
        search.requestFocus()
        assertTrue(layer.isOpened)
        scale.performClick()
        assertTrue(layer.isClosed)
        // The height changes only after the looper runs, so each height check follows an idle.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(closedHeight, layer.height)
        // When closed, the button shows the enlarge icon and description; when open, the shrink
        // ones.
        assertEquals(R.drawable.button_scale, scale.drawable.resId())
        assertEquals("Detailansicht vergrößern", scale.contentDescription)
        scale.performClick()
        assertTrue(layer.isOpened)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(layer.height > closedHeight)
        assertEquals(R.drawable.button_scale_down, scale.drawable.resId())
        assertEquals("Detailansicht verkleinern", scale.contentDescription)
    }

    @Test
    fun aListTapShowsTheArtworkThenItsArtistAndCloseGoesBack() {
        serveArtist(7, "Künstlerin Sieben", "Ihre Bio")
        val detail = openDetail("a.png", "b.png")
        val view = detail.requireView()

        assertShowsDetail(view, "Werk")
        val scale = view.findViewById<ImageButton>(R.id.button_scale)
        scale.performClick()
        assertTrue(detail.slidingLayer.isOpened)
        assertEquals(R.drawable.button_scale_down, scale.drawable.resId())
        // The artist tab puts name and bio in the info text and hides the artwork frame. Tab 0
        // brings both back.
        view.findViewById<TabLayout>(R.id.tablayout_artwork_details).getTabAt(1)!!.select()
        settle { view.text(R.id.artpiece_info).startsWith("Künstlerin Sieben") }
        assertTrue(view.text(R.id.artpiece_info).contains("Ihre Bio"))
        assertEquals(View.GONE, view.findViewById<View>(R.id.framelayout_artpiece_adapter).visibility)
        view.findViewById<TabLayout>(R.id.tablayout_artwork_details).getTabAt(0)!!.select()
        settle { view.text(R.id.artpiece_info).startsWith("1999") }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.framelayout_artpiece_adapter).visibility)
        view.findViewById<View>(R.id.button_close).performClick()
        val activity = detail.requireActivity()
        settle { activity.supportFragmentManager.findFragmentById(R.id.slidingLayer1) is ArtworkListFragmentV2 }
    }

    @Test
    fun theArtistTabOrTheCloseButtonBeforeTheArtworkAnswersLeaveTheAppRunning() {
        serveList(point(1, "Werk", 49.5, 7.5))
        serveDetail(1, 7)
        // The artwork answer is held, so the artist tab and close run before it arrives.
        hold("/artworks/1.json")
        val activity = start<ClusteringActivity>()
        settle { activity.artworks != null }
        activity.rows()[0].performClick()
        settle { activity.detail()?.view != null && requests.any { it.path == "/artworks/1.json" } }

        val view = activity.detail()!!.requireView()
        view.findViewById<TabLayout>(R.id.tablayout_artwork_details).getTabAt(1)!!.select()
        view.findViewById<View>(R.id.button_close).performClick()
        settle { activity.supportFragmentManager.findFragmentById(R.id.slidingLayer1) is ArtworkListFragmentV2 }
        release("/artworks/1.json")
    }

    @Test
    fun emptyAnswersForTheListTheArtistOrTheArtworkLeaveTheAppRunning() {
        // An empty list answer leaves artworks null.
        served["/skulpturen.json"] = ""
        val empty = start<ClusteringActivity>()
        release("/skulpturen.json")
        assertNull(empty.artworks)

        served["/artists/7.json"] = ""
        val detail = openDetail()
        val tabs = detail.requireView().findViewById<TabLayout>(R.id.tablayout_artwork_details)
        tabs.getTabAt(1)!!.select()
        release("/artists/7.json")
        // openDetail already requested this path, so requests are cleared for release to wait for
        // the new request after tab 0.
        served["/artworks/1.json"] = ""
        requests.clear()
        tabs.getTabAt(0)!!.select()
        release("/artworks/1.json")
        // After both empty answers, the detail keeps the artwork text it showed before.
        assertTrue(detail.requireView().text(R.id.artpiece_info).contains("Granit"))
    }

    @Test
    fun aRecreatedScreenKeepsOneListAndFillsIt() {
        serveList(point(1, "Werk", 49.5, 7.5))
        val controller = Robolectric.buildActivity(ClusteringActivity::class.java).setup()
        settle { controller.get().artworks != null }
        val activity = controller.recreate().get()

        settle { activity.artworks != null }
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is ArtworkListFragmentV2 })
        assertEquals(listOf("Werk"), activity.titles())
    }

    @Test
    fun aGalleryTapOpensTheFullscreenGalleryThereAndItReturnsTheLastPage() {
        val detail = openDetail("a.png", "b.png", "c.png")
        val pager = detail.requireView().findViewById<ViewPager>(R.id.artpiece_gallery)
        (pager.adapter as GalleryAdapter).instantiateItem(pager, 1).let { (it as View).performClick() }

        // Gallery images are fetched with an Authorization header.
        settle { requests.any { it.path == "/images/b.png" && it.getHeader("Authorization") != null } }
        val started = shadowOf(detail.requireActivity()).nextStartedActivityForResult
        // The detail must start the gallery with request code 1337.
        assertEquals(1337, started.requestCode)
        val gallery = Robolectric.buildActivity(FullscreenGalleryActivity::class.java, started.intent).setup().get()
        val fullPager = gallery.findViewById<ViewPager>(R.id.artpiece_gallery)
        // The fullscreen gallery opens on the tapped page and shows one indicator dot per image.
        assertEquals(1, fullPager.currentItem)
        assertEquals(3, gallery.findViewById<LinearLayout>(R.id.artpiece_gallery_indicator).childCount)
        fullPager.currentItem = 2
        gallery.finish()
        // Finishing hands back RESULT_OK and the last page shown as "position".
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).resultCode)
        assertEquals(2, shadowOf(gallery).resultIntent.getIntExtra("position", -1))
    }
}
