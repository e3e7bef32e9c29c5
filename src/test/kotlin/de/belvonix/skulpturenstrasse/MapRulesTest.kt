/*
 * Checks rules the map screen relies on, outside its network flow: the adapter's distance texts,
 * PioPoint ordering, cluster icon colours by count and the scroll views inside the sliding layer.
 * Points are built from JSON with Gson, and their distance is then set directly. The colour test
 * decodes each cluster marker's bitmap and takes its most frequent fully opaque pixel.
 */
package de.belvonix.skulpturenstrasse

import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.wunderlist.slidinglayer.SlidingLayer
import de.belvonix.skulpturenstrasse.adapter.PioPointListAdapter
import de.belvonix.skulpturenstrasse.model.PioPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The rules the map screen's jobs rest on. */
class MapRulesTest : AppTest() {

    private fun pioPoint(distance: Float) = Gson().fromJson(
        """{"title": "Werk $distance", "lat": "49.0", "lng": "7.0", "city": "Stadt"}""", PioPoint::class.java
    ).also { it.distance = distance }

    @Test
    fun distancesShowKilometresOverAThousandMetresUpToItAndUnknownWhenNegative() {
        val list = RecyclerView(app)
        list.layoutManager = LinearLayoutManager(app)
        // The click listener does nothing because only bound texts are read.
        list.adapter = PioPointListAdapter(listOf(pioPoint(1534.2f), pioPoint(1000f), pioPoint(-1f)),
            object : PioPointListAdapter.OnPointClicked {
                override fun onPointClicked(artwork: PioPoint) {}
            })

        val texts = list.rows().map { it.text(R.id.artpiece_distance) }
        // 1534.2 m gives "1.53 km" or "1,53 km" depending on the locale's decimal separator.
        assertTrue(texts[0], texts[0].matches(Regex("1[.,]53 km")))
        // Exactly 1000 stays in metres, so kilometres start above 1000; -1 shows "unbekannt".
        assertEquals(listOf("1000 m", "unbekannt"), texts.drop(1))
    }

    @Test
    fun pointsSortNearestFirstWithUnknownDistancesLast() {
        // Both -1 values sort after every known distance.
        val sorted = listOf(pioPoint(-1f), pioPoint(50f), pioPoint(10f), pioPoint(-1f)).sortedWith(PioPoint)
        assertEquals(listOf(10f, 50f, -1f, -1f), sorted.map { it.distance })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun clusterIconsAreGreenYellowRedAndPurpleByCount() {
        // Each count sits at its own place, far enough apart that every place forms one cluster.
        val places = mapOf(2 to LatLng(48.0, 6.0), 50 to LatLng(48.0, 9.0), 100 to LatLng(51.0, 6.0), 1000 to LatLng(51.0, 9.0))
        var id = 0
        // Ids run on across places, giving 2 + 50 + 100 + 1000 = 1152 points.
        serveList(*places.flatMap { (count, at) -> List(count) { point(++id, "Werk $id", at.latitude, at.longitude) } }.toTypedArray())
        val activity = start<ClusteringActivity>()
        // Cluster markers carry no title, so exactly four visible untitled markers means every
        // place has clustered.
        settle { activity.mMap.markers.count { it.title == null && it.isVisible } == 4 }

        val colours = activity.mMap.markers.filter { it.title == null }.associate { marker ->
            val icon = ObjectWrapper.unwrap<Bitmap>(marker.icon!!.zza())
            val pixels = IntArray(icon.width * icon.height).also { icon.getPixels(it, 0, icon.width, 0, 0, icon.width, icon.height) }
            // Only fully opaque pixels count, so edges and background do not decide the colour.
            val dominant = pixels.filter { it ushr 24 == 0xFF }.groupingBy { it }.eachCount().maxBy { it.value }.key
            // Keys each colour by the count of the place the marker sits on, dropping alpha for
            // the hex form.
            places.entries.first { it.value == marker.position }.key to String.format("#%06X", dominant and 0xFFFFFF)
        }
        // 2 gives green, 50 yellow, 100 red and 1000 purple.
        assertEquals(mapOf(2 to "#81C784", 50 to "#FFF176", 100 to "#E57373", 1000 to "#BA68C8"), colours)
    }

    /** A finger moving down by 200 px over the view. */
    private fun NestedScrollView.pullDown() {
        // The events move down in two steps from y 100 to 300, with the finger lifted at 300.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 300f,
            MotionEvent.ACTION_UP to 300f).forEach { (action, y) ->
            dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))
        }
    }

    @Test
    fun theSlidingScrollViewsStepTheLayerBackOnOverscrollAtTheTopAndOpenItOnScrollingDown() {
        val activity = start<ClusteringActivity>()
        val layer = activity.findViewById<SlidingLayer>(R.id.slidingLayer1)
        // Both scroll view classes must behave the same; the layer is reopened before each one's
        // run.
        for (view in listOf(SlidingLayerNestedScrollView(activity), de.bratanex.kunstfuehrer.SlidingNestedScrollView(activity))) {
            view.addView(View(activity).apply { minimumHeight = 2000 })
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 300, 400)
            layer.openLayer(true)

            // At the top, a first pull steps an open layer back to preview, and a second pull
            // closes it.
            view.pullDown()
            assertTrue(layer.isInPreviewMode)
            view.pullDown()
            assertTrue(layer.isClosed)
            // Scrolling the content down opens the layer instead, and the scroll view stays at 0.
            view.scrollTo(0, 50)
            assertTrue(layer.isOpened)
            assertEquals(0, view.scrollY)
        }
    }
}
