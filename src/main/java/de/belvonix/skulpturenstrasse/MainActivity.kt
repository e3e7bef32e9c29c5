/*
 * Shows a map and a sliding list of artworks loaded as JSON over HTTP, kept sorted by distance
 * from the device. onCreate wires up the drawer, the map, the list fragment and a location
 * callback, then starts a background fetch. onResume checks the fine-location permission and
 * starts updates, and onPause stops them. Each location fix re-sorts the artworks and refreshes
 * the list. The first fix also centres the map. markerMap and artworkMap link markers and artworks
 * both ways, so tapping a marker or a list entry opens the same detail fragment.
 */
package de.belvonix.skulpturenstrasse

import android.Manifest
import android.content.res.Resources
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.navigation.NavigationView
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.error
import org.jetbrains.anko.info
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.warn

class MainActivity : AppCompatActivity(), OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener, AnkoLogger, ArtworkListAdapter.OnArtworkClicked {

    /**
     * Assigned only in onMapReady, so code that may run earlier checks isInitialized first.
     */
    private lateinit var mMap: GoogleMap
    private lateinit var artworkListFragment: ArtworkListFragment

    /**
     * Stays null until a fetch returns at least one artwork; after that, updateDistances replaces
     * it with a newly sorted list.
     */
    var artworks: List<Artwork>? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback

    private var locationPermissionGranted = false
    /**
     * Set when the permission dialog comes back denied; from then on setupPermissions stops asking
     * again on every resume, for the life of this activity instance.
     */
    private var locationPermissionExplicitlyRevoked = false

    /**
     * Null until the first fix arrives; the callback uses the change from null to non-null to
     * centre the map only once.
     */
    private var lastLocation: Location? = null

    /**
     * Both maps are filled together in drawMarker: markerMap resolves a tapped marker, and
     * artworkMap finds the marker for a list click.
     */
    private val markerMap = mutableMapOf<Marker, Artwork>()
    private val artworkMap = mutableMapOf<Artwork, Marker>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        val toggle = ActionBarDrawerToggle(
            this,
            findViewById(R.id.drawer_layout),
            findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        // Navigation (side menu) callback:
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        // Setup the map (@see onMapReady):
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady is called later, once the map can be used.
        mapFragment.getMapAsync(this)

        // Setup the artwork list in the sliding layer.
        // A recreated activity gets its list back from the fragment manager.
        artworkListFragment = supportFragmentManager.findFragmentByTag("list") as ArtworkListFragment?
            ?: Fragment.instantiate(this, ArtworkListFragment::class.java.name) as ArtworkListFragment
        // The fragment is added only on a fresh start, because on recreation the fragment manager
        // restores the tagged one and adding it again would stack a second copy.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.slidingLayer1, artworkListFragment, "list").commit()
        // Setup the location fetching callback; only the first location of each result is used.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                locationResult ?: return
                for (location in locationResult.locations) {
                    // Only the first fix moves the camera, so later updates don't pull the map
                    // away while the user is panning.
                    val firstLocationReceived = lastLocation == null
                    lastLocation = location
                    updateDistances()
                    if (firstLocationReceived) updateMapLocation()
                    // Notify the event bus that we've got a new location
                    EventBus.getDefault().post(LocationUpdateEvent(location))
                    break
                }

            }
        }
        // The client must exist before onResume, since setupPermissions may call requestLocation
        // there.
        buildGoogleApiClient()
        fetchArtworks()
    }

    override fun onResume() {
        super.onResume()
        // Basically ensures we have permissions to use the fine location.
        setupPermissions()
    }

    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private fun buildGoogleApiClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    private fun setupPermissions() {
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        // There are three outcomes: not granted and never denied asks for permission, granted
        // starts updates, and denied does nothing, so no distances are computed.
        if (permission != PackageManager.PERMISSION_GRANTED && !locationPermissionExplicitlyRevoked) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_CODE_PERMISSIONS
            )
        } else if (permission == PackageManager.PERMISSION_GRANTED) {
            requestLocation()
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_CODE_PERMISSIONS -> {
                // An empty result, as when the request is interrupted, is treated as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation()
                } else {
                    locationPermissionExplicitlyRevoked = true
                }
            }
        }
    }

    private fun requestLocation() {
        locationPermissionGranted = true
        // The cached last location is fed through the same callback, so the list and map can
        // update before the first fresh fix; on a device with no cached fix it is null and is
        // skipped.
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            if (location != null) {
                locationCallback.onLocationResult(LocationResult.create(arrayListOf<Location>(location)))
            }
        }

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        // Updates arrive about every 3000 ms, and the equal fastestInterval stops them coming more
        // often.
        locationRequest.interval = 3000
        locationRequest.fastestInterval = 3000
        // A null looper delivers callbacks on the calling thread, here the main thread, so the
        // callback can touch views and the map.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    private fun updateMapLocation() {
        // Before the map is ready, onMapReady centres it instead.
        if (lastLocation != null && ::mMap.isInitialized) {
            val currentLatLng = LatLng(
                lastLocation!!.latitude,
                lastLocation!!.longitude
            )

            // The first move centres on the device, and the second sets zoom level 15 while
            // keeping that centre.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng))
            mMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        }
    }

    internal fun updateDistances() {
        // Before the fetch completes nothing happens; the fetch calls this again when data
        // arrives, so a location received earlier still takes effect.
        artworks?.let { artw ->
            artw.forEach {
                it.updateDistance(lastLocation)
            }

            // Artwork's companion serves as the comparator, and a new sorted list replaces the old
            // one.
            artworks = artw.sortedWith(Artwork)
            // While a detail replaces the list, the list has no view; the next update refreshes it.
            if (artworkListFragment.view != null) artworkListFragment.setArtworks(artworks!!, this)
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first; only otherwise does it go to the default handling.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_impressum -> {
                val intent = Intent(applicationContext, ImpressumActivity::class.java)
                intent.putExtra("title", getString(R.string.impressum))
                intent.putExtra("content", getString(R.string.impressum_content))
                startActivity(intent)
            }
            R.id.nav_privacy -> {
                val intent = Intent(applicationContext, ImpressumActivity::class.java)
                intent.putExtra("title", getString(R.string.privacy))
                intent.putExtra("content", getString(R.string.privacy_content))
                intent.putExtra("content2", getString(R.string.privacy_content2))
                startActivity(intent)
            }
        }


        // The drawer closes for any item, and returning true marks the item as handled.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // The style is applied before centring, so the map doesn't show the default style once it
        // is in view.
        styleMap()
        updateMapLocation()
    }

    private fun styleMap() {
        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            val success = mMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                    this,
                    R.raw.style_json
                )
            )

            // setMapStyle returns false when the style JSON can't be parsed; this only logs it.
            if (!success) {
                error("Map Style JSON not found")
            }
        } catch (e: Resources.NotFoundException) {
            // Ignored: the map keeps its default style.
        }

    }

    private fun fetchArtworks() {
        // doAsync runs the blocking execute() off the main thread, and uiThread hands the results
        // back to it.
        doAsync {
            val response = OkHttpClient().newCall(Request.Builder().url("${Addresses.bucket}/skulpturen.json").build()).execute()
            // Only status 200 is accepted; any other code closes the response and logs a warning.
            if (response.code == 200) {
                val data = GsonBuilder().create().fromJson(response.body?.string(), Data::class.java)
                // The size is 0 when parsing gives null, a null list or an empty list, and in that
                // case the screen is left unchanged.
                val size = data?.data?.size ?: 0
                if (size > 0) {
                    info(data.data[0].toString())
                    uiThread {
                        // Distances are computed before the markers are drawn, so the list is
                        // already sorted if a location is known.
                        artworks = data.data
                        updateDistances()
                        // Put the markers on the map.
                        drawMarker()
                    }
                } else {
                    info("Json Parsing Error")
                }
            } else {
                response.close()
                warn("Api not available")
            }
        }
    }

    internal fun drawMarker() {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map)
        if (mapFragment != null) {
            // One bitmap descriptor is shared by every marker.
            val descriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_3x)
            artworks?.let { artw ->
                for (artwork in artw) {
                    // Artworks without both coordinates appear only in the list, with no marker.
                    if (artwork.lat != null && artwork.lng != null) {
                        val marker = mMap.addMarker(
                            MarkerOptions().position(
                                LatLng(artwork.lat.toDouble(), artwork.lng.toDouble())
                            ).icon(descriptor).title(
                                artwork.title
                            )
                        )
                        markerMap[marker!!] = artwork
                        artworkMap[artwork] = marker
                    }
                }
            }

            // Returning false keeps the map's default reaction: it centres on the marker and opens
            // its info window after the detail is shown.
            mMap.setOnMarkerClickListener { marker ->
                markerMap[marker]?.let { artwork ->
                    onArtworkClicked(artwork)
                }
                false
            }
        }
    }

    /**
     * A list click opens the detail, then animates to the matching marker and shows its info
     * window; an artwork without a marker only opens the detail.
     */
    override fun onArtworkClicked(artwork: Artwork) {
        onMarkerClicked(artwork)
        artworkMap[artwork]?.let { marker ->
            mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.position))
            marker.showInfoWindow()
        }
    }

    /**
     * Shows the info fragment for the given artwork in the sliding layer.
     */
    fun onMarkerClicked(artwork: Artwork) {
        val infoFragment = Fragment.instantiate(this, InfoFragment::class.java.name) as InfoFragment
        val bundle = Bundle()
        bundle.putSerializable("artwork", artwork)
        infoFragment.arguments = bundle

        // Popping first removes an earlier detail, so Back from a detail returns to the list
        // rather than going through each detail shown before.
        supportFragmentManager.popBackStack()
        // The first pair animates the forward replace, and the second pair animates the reverse
        // when the back stack is popped.
        val transaction = supportFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.slide_inside_from_right, R.anim.slide_outside_to_left,
            R.anim.slide_inside_from_left, R.anim.slide_outside_to_right
        )

        transaction.replace(R.id.slidingLayer1, infoFragment).addToBackStack("fuck").commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On a gallery result, the chosen page is carried over to the detail's pager, defaulting
        // to 0; if that pager isn't in the view hierarchy, the lookup gives null and nothing
        // changes.
        if (requestCode == InfoFragment.REQUEST_GALLERY && data != null) {
            val newPos = data.getIntExtra("position", 0)
            val viewPager = findViewById<ViewPager>(R.id.artpiece_gallery)
            viewPager?.currentItem = newPos
        }
    }

    companion object {
        /**
         * This request code is matched in onRequestPermissionsResult to recognise the answer to
         * this permission request.
         */
        const val REQUEST_CODE_PERMISSIONS = 244
    }

}
