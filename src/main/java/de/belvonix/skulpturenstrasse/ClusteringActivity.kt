/*
 * Shows artwork points on a map, loaded through a signed S3 request and grouped by a custom
 * cluster renderer, beside a sliding list sorted by distance from the device. onMapReady styles
 * the map. startMap then builds the cluster manager and starts two downloads: the point list,
 * which feeds both the cluster manager and artworks, and a route drawn as a two-layer polyline.
 * Location updates run from onResume to onPause once permission is granted; each fix updates
 * lastLocation, re-sorts artworks and posts a LocationUpdateEvent2 on the EventBus. Marker taps
 * and list taps both reach onPointClicked, which puts a DetailFragment in place of the list in
 * slidingLayer1.
 */
package de.belvonix.skulpturenstrasse

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.SquareCap
import com.google.android.material.navigation.NavigationView
import com.google.gson.GsonBuilder
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator

import de.belvonix.skulpturenstrasse.adapter.PioPointListAdapter
import de.belvonix.skulpturenstrasse.fragments.ArtworkListFragmentV2
import de.belvonix.skulpturenstrasse.fragments.DetailFragment
import de.belvonix.skulpturenstrasse.model.DataPoints
import de.belvonix.skulpturenstrasse.model.LocationUpdateEvent2
import de.belvonix.skulpturenstrasse.model.PioPoint
import de.belvonix.skulpturenstrasse.onboarding.WalkthroughActivity
import de.belvonix.skulpturenstrasse.utils.aws.AwsCredentialsProvider
import de.belvonix.skulpturenstrasse.utils.aws.AwsS3SignatureBuilder
import model.SkulpturenWeg

import java.io.IOException
import java.net.URL
import java.util.TreeMap

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.json.JSONException

/**
 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult, which
 * ignores every other code.
 */
private const val LOCATION_PERMISSION = 244

class ClusteringActivity : AppCompatActivity(), OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener,
    PioPointListAdapter.OnPointClicked {


    /**
     * Assigned in onMapReady, so any use before the map is ready throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mMap: GoogleMap
    private lateinit var mMapMenuButton: ImageButton
    /**
     * Created in startMap together with mRenderer. It is also the map's camera-idle listener, so
     * it reclusters whenever the camera settles.
     */
    lateinit var mClusterManager: ClusterManager<PioPoint>
    lateinit var mRenderer: PointClusterRenderer

    private lateinit var artworkListFragment: ArtworkListFragmentV2
    /**
     * Null until the first successful point download. updateDistances assigns a new sorted list
     * each time rather than sorting in place.
     */
    internal var artworks: List<PioPoint>? = null

    /**
     * Both polylines stay uninitialized until the trail download finishes. toggleTrailMenuButtons
     * checks trailRoute with isInitialized and disables the toggle until then.
     */
    private lateinit var trailRoute: Polyline
    private lateinit var outlineTrailRoute: Polyline
    /**
     * Position of the "Startpunkt" marker and the camera target of the route menu item.
     */
    private val startLocation = LatLng(49.48542827886685, 7.164239262382875)

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Only ever set to true, in requestLocation. It decides whether updateMapLocation and
     * setLocationOnMap turn on the my-location layer.
     */
    private var locationPermissionGranted: Boolean = false

    /**
     * Most recent location reported by the fused location client.
     */
    private var lastLocation: Location? = null
    /**
     * Serves both live updates and the single cached fix that requestLocation pushes through it by
     * hand.
     */
    private lateinit var locationCallback: LocationCallback
    /**
     * Set once the user refuses the request. setupPermissions runs on every onResume, so without
     * this flag each resume after a refusal would ask again.
     */
    private var locationPermissionExplicitlyRevoked: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_v2)
        val toolbar: Toolbar = findViewById(de.bratanex.kunstfuehrer.R.id.toolbar)
        setSupportActionBar(toolbar)
        mMapMenuButton = findViewById(R.id.map_menu_button)

        mMapMenuButton.setOnClickListener {
            showPopup(mMapMenuButton)
        }

        title = ""
        val drawerLayout = findViewById<DrawerLayout>(de.bratanex.kunstfuehrer.R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)

        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(de.bratanex.kunstfuehrer.R.id.nav_view).setNavigationItemSelectedListener(this)

        // getMapAsync returns at once and onMapReady does all map setup later, so nothing in
        // onCreate may touch mMap.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // The list lives in slidingLayer1. Detail fragments later replace it there.
        // A recreated activity gets its list back from the fragment manager.
        artworkListFragment = supportFragmentManager.findFragmentByTag("list") as ArtworkListFragmentV2?
            ?: Fragment.instantiate(this, ArtworkListFragmentV2::class.java.name) as ArtworkListFragmentV2
        // Only a fresh start adds the list. After recreation the fragment manager restores it
        // under its tag, and adding it again would stack a second copy.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .add(R.id.slidingLayer1, artworkListFragment, "list").commit()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult == null) {
                    return
                }
                // The loop ends after its first pass, so only the first location of a batch is
                // used. An empty batch changes nothing.
                for (location in locationResult.locations) {
                    lastLocation = location
                    updateDistances()
                    EventBus.getDefault().post(LocationUpdateEvent2(location))
                    break
                }
            }
        }

        // Must run in onCreate: setupPermissions in onResume may call requestLocation, and onPause
        // removes updates, and both use fusedLocationClient.
        buildGoogleApiClient()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so updates restart after each onPause. It runs again when the
        // activity resumes after the system permission dialog or the settings screen.
        setupPermissions()
    }

    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    /**
     * Order matters: styleMap and startMap need mMap, and startMap creates mRenderer, which
     * onPointClicked reads.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        styleMap()
        startMap()
        setStartLocationPoint()
    }

    private fun setStartLocationPoint() {
        mMap.addMarker(MarkerOptions().position(startLocation).title("Startpunkt"))
    }

    private fun styleMap() {
        try {
            // Customize the styling of the base map using a JSON object defined
            // in a raw resource file.
            val success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json))

            // A style the map rejects raises IllegalStateException, which the catch below does not
            // handle. Only a missing raw resource is ignored.
            if (!success) {
                throw IllegalStateException("Map Style JSON not found")
            }
        } catch (e: Resources.NotFoundException) {
            // Ignore if not found.
        }
    }

    /**
     * Updates the distances of all artworks and refreshes the sorted list.
     */
    fun updateDistances() {
        // Before points are loaded, a location fix does nothing here. readItems calls this again
        // after the first download.
        if (artworks != null) {
            for (aw in artworks!!) {
                // Each point computes its distance from lastLocation, which is still null when no
                // fix has arrived. The sort below uses PioPoint's companion object as the
                // comparator.
                aw.updateDistance(lastLocation)
            }
            // now sort
            artworks = artworks!!.sortedWith(PioPoint)
            // While a detail replaces the list, the list has no view; the next update refreshes it.
            if (artworkListFragment.view != null) artworkListFragment.setArtworks(artworks!!, this)
        }
    }

    /**
     * Handler for the "standort" menu item. It enables the my-location layer when allowed, keeps
     * the built-in button hidden and flies to the last fix at zoom 15. Without a fix the camera
     * stays where it is.
     */
    private fun updateMapLocation() {
        try {
            if (locationPermissionGranted) {
                mMap.isMyLocationEnabled = true
                mMap.uiSettings.isMyLocationButtonEnabled = false
            } else {
                mMap.isMyLocationEnabled = false
                mMap.uiSettings.isMyLocationButtonEnabled = false
            }
        } catch (e: SecurityException) {
            throw IllegalStateException("Exception: ${e.message}")
        }

        lastLocation?.let {
            val myLocation = LatLng(it.latitude, it.longitude)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15.0f))
        }
    }

    private fun setupPermissions() {
        val permission = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION)
        // There are three outcomes. If permission is missing and was not refused, the user is
        // asked. If it is granted, updates start and a dialog appears when GPS is off. If it was
        // refused in this activity instance, nothing happens.
        if (permission != PackageManager.PERMISSION_GRANTED && !locationPermissionExplicitlyRevoked) {
            ActivityCompat.requestPermissions(
                this, arrayOf(ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION
            )
        } else if (permission == PackageManager.PERMISSION_GRANTED) {
            requestLocation()

            // Only the GPS provider is checked, so a device with network-only location still gets
            // the dialog.
            if (!locationEnabled()) {
                showLocationDialog()
            }
        }
    }

    /**
     * The dialog text is German. The positive button opens the system location settings; coming
     * back resumes the activity, and setupPermissions checks again.
     */
    private fun showLocationDialog() {
        val dialogBuilder = AlertDialog.Builder(
            this
        )

        dialogBuilder.setTitle("Standortabfrage nicht aktiviert")
        dialogBuilder.setMessage(
            "Um die App im vollen Umfang nutzen zu können, muss die Standortabfrage " +
                    "aktiviert werden."
        )
        dialogBuilder.setPositiveButton("Einstellungen öffnen") { _, _ ->
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        dialogBuilder.setNegativeButton(
            "Abbrechen"
        ) { dialog, _ -> dialog.cancel() }

        dialogBuilder.show()
    }

    private fun locationEnabled(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            LOCATION_PERMISSION -> {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    // Only the first result is read, since exactly one permission was requested.
                    requestLocation()
                } else {
                    // Also reached when the request is cancelled and grantResults is empty.
                    locationPermissionExplicitlyRevoked = true
                }
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }

    /**
     * Callers reach this only after the fine-location permission was granted, either checked in
     * setupPermissions or returned in onRequestPermissionsResult.
     */
    private fun requestLocation() {
        locationPermissionGranted = true
        // The cached last fix, if any, goes through the same callback, so distances update before
        // the first live update arrives. A null fix is skipped.
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                locationCallback.onLocationResult(LocationResult.create(arrayListOf(location)))
            }
        }
        // Live updates every 3000 ms at balanced power accuracy, with the fastest interval equal
        // to the normal one.
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        locationRequest.interval = 3000
        locationRequest.fastestInterval = 3000

        // A null looper delivers callbacks on the calling thread, here the main thread, so
        // updateDistances may touch the list fragment directly.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Creates the fused location provider client.
     */
    private fun buildGoogleApiClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    private fun startMap() {
        mClusterManager = ClusterManager(this, mMap)
        mRenderer = PointClusterRenderer(this, mMap, mClusterManager)
        mClusterManager.renderer = mRenderer
        mMap.setOnCameraIdleListener(mClusterManager)
        // Returning true consumes the click, so the map's default centering and info window do not
        // run; onPointClicked handles both itself.
        mClusterManager.setOnClusterItemClickListener {
            onPointClicked(it)
            true
        }
        try {
            // readItems runs in a coroutine and drawTourRoutes enqueues its own call, so the two
            // downloads run in parallel and may finish in either order.
            GlobalScope.launch { readItems() }
            drawTourRoutes()
        } catch (e: JSONException) {
            Toast.makeText(this, "Problem reading list of markers.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Downloads the point list with AWS-signed headers. On status 200 it adds the valid points to
     * the cluster manager and stores them in artworks. A failed call only prints its stack trace,
     * so the map stays without markers.
     */
    private suspend fun readItems() {
        // AWS auth for the S3 request
        val params: MutableMap<String, String> = TreeMap()
        // The provider returns session credentials. Their token is needed as a signed parameter.
        val credentials = AwsCredentialsProvider.getCredentials(this)
        // params is a TreeMap, so its parameter names stay in sorted order when the signature
        // builder reads them.
        params["x-amz-security-token"] = credentials.sessionToken

        val accessKey = credentials.awsAccessKeyId
        val secretKey = credentials.awsSecretKey
        // The host part of the bucket URL is passed to the signer as the bucket name.
        val bucketName = URL(Addresses.bucket).authority
        val region = "eu-central-1"
        val signatureBuilder = AwsS3SignatureBuilder(accessKey, secretKey, region, "s3", "GET", "/skulpturen.json", bucketName, null, null, params, null, null, null, null)
        val headers = signatureBuilder.okHttpHeader

        val points: MutableList<PioPoint> = mutableListOf()
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("${Addresses.bucket}/skulpturen.json")
            .headers(headers)
            .build()
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            // Runs on an OkHttp background thread.
            override fun onResponse(call: Call, response: Response) {
                if (response.code == 200) {
                    val gson = GsonBuilder().create()
                    val body = response.body?.string()
                    val dataPoints = gson.fromJson(body, DataPoints::class.java)

                    // An empty body or data list leaves artworks unchanged and adds no markers.
                    // Points missing lat or lng are dropped, since a cluster item needs a position.
                    if (dataPoints?.data?.isNotEmpty() == true) {
                        for (point in dataPoints.data) {
                            if (point.lat != null && point.lng != null) {
                                points.add(point)
                            }
                        }
                        artworks = points
                    }
                    // Add all markers at once
                    mClusterManager.addItems(points)
                    // points stays empty when nothing valid came back, so addItems then adds
                    // nothing. A tiny zoom makes the camera go idle again, which clusters the new
                    // items through the idle listener. updateDistances then does the first sort,
                    // using lastLocation if a fix already arrived.
                    runOnUiThread {
                        mMap.animateCamera(CameraUpdateFactory.zoomBy(0.001f))
                        updateDistances()
                    }
                } else {
                    // Non-200 responses are closed without any message. On 200, string() reads the
                    // body and closes it.
                    response.close()
                }
            }
        })
    }

    /**
     * Handler for the route menu item. It enables the my-location layer when allowed and centers
     * on startLocation at zoom 15, whether or not a fix exists.
     */
    private fun setLocationOnMap() {
        try {
            if (locationPermissionGranted) {
                mMap.isMyLocationEnabled = true
            }
        } catch (e: SecurityException) {
            throw IllegalStateException("Exception: ${e.message}")
        }
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startLocation, 15.0f))

    }

    /**
     * Fetches the route geometry from Addresses.trail and draws it. A failed call or a non-200
     * status leaves both polylines uninitialized, so the trail toggle stays disabled.
     */
    private fun drawTourRoutes() {
        val tourTrailclient = OkHttpClient()
        val gson = GsonBuilder().create()
        tourTrailclient.newCall(getTourRequest()).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                // An error status or an empty body leaves the trail loading.
                if (response.code != 200) return
                val skulpturenWeg = gson.fromJson(body, SkulpturenWeg::class.java) ?: return
                val routeCoordinates = skulpturenWeg.geometry.coordinates
                val trailCoordinates = mutableListOf<LatLng>()
                // Each coordinate holds longitude first, as in GeoJSON, so a pair [x, y] becomes
                // LatLng(y, x).
                for (coordinate in routeCoordinates) {
                    val point = LatLng(coordinate[1], coordinate[0])
                    trailCoordinates.add(point)
                }
                // Polylines are added on the main thread, as the map requires.
                runOnUiThread {
                    val trailOptions = PolylineOptions()
                        .color(ContextCompat.getColor(this@ClusteringActivity, R.color.routes_blue))
                        .width(12F)
                        .zIndex(2F)
                        .endCap(SquareCap()).startCap(SquareCap()).jointType(JointType.ROUND)
                        .addAll(trailCoordinates)

                    drawPolyLineOnMap(trailOptions)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // something went wrong
            }
        })
    }

    /**
     * Draws the route twice from one options object: first as given, then again after changing its
     * style. The second line keeps the same points but uses the outline color, width 20 and zIndex
     * 1. It therefore lies under the width-12, zIndex-2 trail and shows as a border around it.
     */
    fun drawPolyLineOnMap(polylineOptions: PolylineOptions) {

        trailRoute = mMap.addPolyline(polylineOptions)
        val outlineOptions = polylineOptions
            .color(ContextCompat.getColor(this, R.color.routes_outline_blue))
            .width(20F)
            .zIndex(1F)
            .endCap(SquareCap()).startCap(SquareCap()).jointType(JointType.ROUND)
        outlineTrailRoute = mMap.addPolyline(outlineOptions)
        // Centers on the middle point at zoom 11. With 7 points the index is (7 - 1) / 2 = 3; with
        // 6 points it is 2.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(polylineOptions.points[(polylineOptions.points.size - 1) / 2], 11.0f))
    }

    /**
     * A plain GET without signing, unlike the point request.
     */
    private fun getTourRequest(): Request {
        return Request.Builder()
            .url(Addresses.trail)
            .get()
            .build()
    }

    /**
     * The menu is inflated again on each show, so the " (aktiv)" suffix goes onto fresh titles and
     * never piles up.
     */
    private fun showPopup(itemView: View) {
        val popupMenu = PopupMenu(this, itemView)
        popupMenu.inflate(R.menu.map_menu)
        // setForceShowIcon exists only from API 29, so older devices show the menu without forced
        // icons and dividers.
        if (Build.VERSION.SDK_INT >= 29) {
            popupMenu.setForceShowIcon(true)
            popupMenu.menu.setGroupDividerEnabled(true)
        }

        // Fixed positions in R.menu.map_menu, so reordering that resource changes which items get
        // these labels.
        val toggleTrailMenuButtonRoute = popupMenu.menu.getItem(2)
        val toggleMapMenuButtonNormal = popupMenu.menu.getItem(3)
        val toggleMapMenuButtonSatellite = popupMenu.menu.getItem(4)
        toggleMapMenuButtons(
            toggleMapMenuButtonNormal,
            toggleMapMenuButtonSatellite
        )
        toggleTrailMenuButtons(toggleTrailMenuButtonRoute)

        popupMenu.setOnMenuItemClickListener { item ->

            when (item.itemId) {
                R.id.map_view -> {
                    mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                }
                R.id.satellite_view -> {
                    mMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
                }
                R.id.route -> {
                    setLocationOnMap()
                }
                R.id.enableRoute -> {
                    // Both lines are shown or hidden together, keyed on the trail's visibility.
                    // trailRoute must already be initialized when this branch runs.
                    if (!trailRoute.isVisible) {
                        outlineTrailRoute.isVisible = true
                        trailRoute.isVisible = true
                    } else {
                        outlineTrailRoute.isVisible = false
                        trailRoute.isVisible = false
                    }
                }
                R.id.standort ->
                    updateMapLocation()

                else -> {
                    // Nothing
                }
            }
            // Every click counts as handled, unknown items included.
            true
        }
        popupMenu.show()
    }

    /**
     * Labels the trail item by state: "loading" and disabled before the download, "ausblenden"
     * while both lines show, otherwise "einblenden".
     */
    private fun toggleTrailMenuButtons(
        toggleTrailMenuButtonRoute: MenuItem
    ) {
        if (!::trailRoute.isInitialized) {
            toggleTrailMenuButtonRoute.setTitle("Wanderweg wird geladen")
            toggleTrailMenuButtonRoute.isEnabled = false
        } else if (outlineTrailRoute.isVisible && trailRoute.isVisible) {
            toggleTrailMenuButtonRoute.setTitle("Wanderweg ausblenden")
            toggleTrailMenuButtonRoute.isEnabled = true
        } else {
            toggleTrailMenuButtonRoute.setTitle("Wanderweg einblenden")
            toggleTrailMenuButtonRoute.isEnabled = true
        }
    }

    /**
     * Marks the active map type: its title gets " (aktiv)" in colorPrimary and its icon the same
     * tint, while the other icon is tinted black. Any type other than normal marks the satellite
     * item.
     */
    private fun toggleMapMenuButtons(
        toggleMapMenuButtonNormal: MenuItem,
        toggleMapMenuButtonSatellite: MenuItem
    ) {
        if (mMap.mapType == GoogleMap.MAP_TYPE_NORMAL) {
            toggleMapMenuButtonNormal.setTitle(
                getColoredString(
                    toggleMapMenuButtonNormal.title.toString() + " (aktiv)",
                    ResourcesCompat.getColor(
                        resources,
                        R.color.colorPrimary,
                        null
                    )
                )
            )
            toggleMapMenuButtonNormal.icon.setTint(
                ResourcesCompat.getColor(
                    resources,
                    R.color.colorPrimary,
                    null
                )
            )
            toggleMapMenuButtonSatellite.icon.setTint(Color.BLACK)
        } else {
            toggleMapMenuButtonSatellite.setTitle(
                getColoredString(
                    toggleMapMenuButtonSatellite.title.toString() + " (aktiv)",
                    ResourcesCompat.getColor(
                        resources,
                        R.color.colorPrimary,
                        null
                    )
                )
            )
            toggleMapMenuButtonSatellite.icon.setTint(
                ResourcesCompat.getColor(
                    resources,
                    R.color.colorPrimary,
                    null
                )
            )
            toggleMapMenuButtonNormal.icon.setTint(Color.BLACK)
        }
    }

    /**
     * Applies one foreground color span over the whole string, from 0 to its length.
     */
    fun getColoredString(title: String, color: Int): SpannableString {
        val spannableString = SpannableString(title)
        spannableString.setSpan(ForegroundColorSpan(color), 0, spannableString.length, 0)
        return spannableString
    }

    /**
     * Each known item opens a screen. Every selection, known or not, closes the drawer and returns
     * true.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The privacy page passes a second content extra that the imprint page does not.
            R.id.nav_privacy -> {
                val intent = Intent(applicationContext, ImpressumActivity::class.java)
                intent.putExtra("title", getString(R.string.privacy))
                intent.putExtra("content", getString(R.string.privacy_content))
                intent.putExtra("content2", getString(R.string.privacy_content2))
                startActivity(intent)
            }
            R.id.nav_help -> {
                val intent = Intent(this, WalkthroughActivity::class.java)
                intent.putExtra("help_clicked", true)
                startActivity(intent)
            }
            R.id.nav_impressum -> {
                val intent = Intent(applicationContext, ImpressumActivity::class.java)
                intent.putExtra("title", getString(R.string.impressum))
                intent.putExtra("content", getString(R.string.impressum_content))
                startActivity(intent)
            }
        }
        findViewById<DrawerLayout>(de.bratanex.kunstfuehrer.R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Shared entry for list taps and cluster-item taps. It opens the detail, flies to the point at
     * zoom 15 and shows the point's info window.
     */
    override fun onPointClicked(artwork: PioPoint) {
        onMarkerClicked(artwork)
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(artwork.position, 15F))

        // getMarker returns null while the point sits inside a cluster or is not drawn yet. In
        // that case no info window opens.
        val marker = mRenderer.getMarker(artwork)
        if (marker != null) {
            marker.showInfoWindow()
        }

    }

    /**
     * The point travels to the detail as a Serializable argument under the key "artwork".
     */
    fun onMarkerClicked(artwork: PioPoint) {
        val detailsFragment = Fragment.instantiate(this, DetailFragment::class.java.name) as DetailFragment
        val bundle = Bundle()
        bundle.putSerializable("artwork", artwork)
        detailsFragment.arguments = bundle

        // replace the previously shown detail fragment
        supportFragmentManager.popBackStack()

        // The popBackStack above is queued before this commit, so it removes the previous detail
        // first. At most one detail is ever on the back stack, and Back returns to the list. The
        // four animations are the enter and exit pair plus the reverse pair used when Back pops
        // the detail.
        supportFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.slide_inside_from_right,
            R.anim.slide_outside_to_left,
            R.anim.slide_inside_from_left,
            R.anim.slide_outside_to_right)
            .replace(R.id.slidingLayer1, detailsFragment)
            .addToBackStack("backstack").commit()

    }


    /**
     * Draws single points with one fixed icon and groups of two or more as numbered badges whose
     * background depends on the count.
     */
    class PointClusterRenderer(
        context: Context, map: GoogleMap,
        clusterManager: ClusterManager<PioPoint>
    ) : DefaultClusterRenderer<PioPoint>(context, map, clusterManager) {

        /**
         * One IconGenerator per badge color, each set up once in init.
         */
        val mClusterIconGeneratorGreen = IconGenerator(context.applicationContext)
        val mClusterIconGeneratorYellow = IconGenerator(context.applicationContext)
        val mClusterIconGeneratorRed = IconGenerator(context.applicationContext)
        val mClusterIconGeneratorPurple = IconGenerator(context.applicationContext)

        val mClusterGreenDrawable: Drawable =
            context.resources.getDrawable(R.drawable.cluster_icon_green)
        val mClusterYellowDrawable: Drawable =
            context.resources.getDrawable(R.drawable.cluster_icon_yellow)
        val mClusterRedDrawable: Drawable =
            context.resources.getDrawable(R.drawable.cluster_icon_red)
        val mClusterPurpleDrawable: Drawable =
            context.resources.getDrawable(R.drawable.cluster_icon_purple)

        /**
         * Runs after the property initializers above it, so the generators and drawables already
         * exist here.
         */
        init {
            setUpIconGenerator(mClusterIconGeneratorGreen, mClusterGreenDrawable, context)
            setUpIconGenerator(mClusterIconGeneratorYellow, mClusterYellowDrawable, context)
            setUpIconGenerator(mClusterIconGeneratorRed, mClusterRedDrawable, context)
            setUpIconGenerator(mClusterIconGeneratorPurple, mClusterPurpleDrawable, context)
        }

        private fun setUpIconGenerator(
            iconGenerator: IconGenerator,
            clusterDrawable: Drawable,
            context: Context
        ) {
            // IconGenerator writes the count into the child view with id amu_text, so this custom
            // TextView must carry that id.
            val text = TextView(context)
            text.setTextAppearance(context,
                R.style.amu_Bubble_TextAppearance_Light
            )
            text.id = R.id.amu_text
            text.setTextColor(context.resources.getColor(android.R.color.black))
            text.gravity = Gravity.CENTER
            // Sizing the text view to the drawable's intrinsic size centers the count on the badge
            // image.
            text.layoutParams = ViewGroup.LayoutParams(
                clusterDrawable.intrinsicWidth,
                clusterDrawable.intrinsicHeight
            )
            iconGenerator.setContentView(text)
            iconGenerator.setBackground(clusterDrawable)
        }

        /**
         * Every single point uses marker_3x and its mTitle, which its info window shows.
         */
        override fun onBeforeClusterItemRendered(item: PioPoint, markerOptions: MarkerOptions) {
            val icon = getItemIcon(R.drawable.marker_3x)
            markerOptions.icon(icon).title(item.mTitle)
        }

        /**
         * Keeps an already drawn marker in step when the library re-renders the same item.
         */
        override fun onClusterItemUpdated(item: PioPoint, marker: Marker) {
            marker.setIcon(getItemIcon(R.drawable.marker_3x))
            marker.title = item.mTitle
        }

        private fun getItemIcon(resourceId: Int): BitmapDescriptor {
            return BitmapDescriptorFactory.fromResource(resourceId)
        }

        override fun onBeforeClusterRendered(
            cluster: Cluster<PioPoint>,
            markerOptions: MarkerOptions
        ) {
            markerOptions.icon(getClusterIcon(cluster))
        }

        override fun onClusterUpdated(cluster: Cluster<PioPoint>, marker: Marker) {
            marker.setIcon(getClusterIcon(cluster))
        }

        /**
         * A cluster of one draws as a plain item marker; two or more draw as a badge.
         */
        override fun shouldRenderAsCluster(cluster: Cluster<PioPoint>): Boolean {
            return cluster.size > 1
        }

        /**
         * Thresholds are checked from the largest down: 1200 gives purple, 150 red, 75 yellow and
         * 12 green. The green branch covers every size below 50.
         */
        private fun getClusterIcon(cluster: Cluster<PioPoint>): BitmapDescriptor {

            return when {
                cluster.size >= 1000 -> {
                    val icon = mClusterIconGeneratorPurple.makeIcon(cluster.size.toString())
                    BitmapDescriptorFactory.fromBitmap(icon)
                }
                //mark cluster item as red
                cluster.size >= 100 -> {
                    val icon = mClusterIconGeneratorRed.makeIcon(cluster.size.toString())
                    BitmapDescriptorFactory.fromBitmap(icon)
                }
                //mark cluster item as yellow
                cluster.size >= 50 -> {
                    val icon = mClusterIconGeneratorYellow.makeIcon(cluster.size.toString())
                    BitmapDescriptorFactory.fromBitmap(icon)
                }
                else -> {
                    //mark cluster item as green
                    val icon = mClusterIconGeneratorGreen.makeIcon(cluster.size.toString())
                    BitmapDescriptorFactory.fromBitmap(icon)
                }
            }
        }
    }
}
