package de.belvonix.skulpturenstrasse

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app's activities under Robolectric against a local server that serves each test's own
 * data by path, with the address settings pointed at it. An exception that escapes a background
 * thread, which on a device ends the app, fails the test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val server = MockWebServer()
    val served = mutableMapOf<String, String>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /** Paths whose answers wait until the test releases them. */
    private val held = mutableMapOf<String, CountDownLatch>()
    /** What escaped a thread other than the main one. */
    private val crashes = CopyOnWriteArrayList<Throwable>()
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                held[request.path]?.await()
                return served[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404).setBody("NoSuchKey")
            }
        }
        server.start()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        System.setProperty("skulpturen.bucket", url(""))
        System.setProperty("skulpturen.trail", url("/trail"))
        served["/trail"] = """{"type": "Feature", "properties": {}, "geometry": {"type": "LineString",
            "coordinates": [[7.0, 49.0], [7.5, 49.5], [8.0, 50.0]]}}"""
    }

    @After
    fun stopServer() {
        held.values.forEach { it.countDown() }
        server.shutdown()
        System.clearProperty("skulpturen.bucket")
        System.clearProperty("skulpturen.trail")
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(emptyList<Throwable>(), crashes)
    }

    fun url(path: String) = server.url("/").toString().trimEnd('/') + path

    /** One artwork of the list; lat and lng null for one without a position. */
    fun point(id: Int, title: String, lat: Double?, lng: Double?, city: String? = "Stadt $id") = JSONObject()
        .put("id", id).put("title", title).put("lat", lat?.toString()).put("lng", lng?.toString())
        .put("city", city).put("url", url("/kunstwerk/$id")).put("jsonUrl", url("/artworks/$id.json"))
        .put("distance", -1)

    fun serveList(vararg points: JSONObject) {
        served["/skulpturen.json"] = JSONObject().put("data", JSONArray(points.toList())).toString()
    }

    /** An artwork's detail, with one image per name, by its artist [artistId]. */
    fun serveDetail(id: Int, artistId: Int, vararg images: String) {
        served["/artworks/$id.json"] = JSONObject().put("data", JSONArray().put(JSONObject()
            .put("id", "$id").put("title", "Werk $id").put("city", "Stadt $id").put("url", url("/kunstwerk/$id"))
            .put("description", "Beschreibung <b>$id</b>").put("year", "1999").put("material", "Granit")
            .put("kuenstler", JSONArray().put(JSONObject().put("id", "$artistId").put("name", "K $artistId")
                .put("jsonUrl", url("/artists/$artistId.json"))))
            .put("images", images(images)))).toString()
    }

    fun serveArtist(id: Int, name: String, bio: String, vararg images: String) {
        served["/artists/$id.json"] = JSONObject().put("data", JSONArray().put(JSONObject()
            .put("id", "$id").put("name", name).put("slug", "k$id").put("url", url("/k/$id")).put("bio", bio)
            .put("images", images(images)))).toString()
    }

    private fun images(names: Array<out String>) =
        JSONArray(names.map { JSONObject().put("description", it).put("url", url("/images/$it")) })

    inline fun <reified T : Activity> start(intent: Intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Runs the main looper while background work goes on, until the condition holds. */
    fun settle(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met in time")
            Thread.sleep(20)
        }
    }

    /** Holds the answer for path until [release]. */
    fun hold(path: String) {
        held[path] = CountDownLatch(1)
    }

    /** Once path is asked for, lets its answer go, if held, and gives the app time to take it. */
    fun release(path: String) {
        settle { requests.any { it.path == path } }
        held[path]?.countDown()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun grantLocation(latitude: Double, longitude: Double) {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
        })
    }

    /** The list's rows as its adapter binds them, one view per item. */
    fun RecyclerView.rows(): List<View> {
        @Suppress("UNCHECKED_CAST")
        val rowAdapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until rowAdapter.itemCount).map { position ->
            rowAdapter.createViewHolder(this, rowAdapter.getItemViewType(position))
                .also { rowAdapter.bindViewHolder(it, position) }.itemView
        }
    }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** A detail view showing artwork 1 as serveDetail gives it with two images, no position known. */
    fun assertShowsDetail(view: View, title: String) {
        assertEquals(title, view.text(R.id.artpiece_title))
        assertEquals("Stadt 1", view.text(R.id.artpiece_subtitle))
        assertEquals("unbekannt", view.text(R.id.artpiece_distance))
        assertEquals("1999\n\nGranit\n\nBeschreibung 1", view.text(R.id.artpiece_info).trim())
        assertEquals(2, view.findViewById<LinearLayout>(R.id.artpiece_gallery_indicator).childCount)
    }
}
