// The start: runs the app the way its host does, under Robolectric, with the stand-ins and the
// data server. Robolectric creates the launcher activity from the manifest's MAIN/LAUNCHER intent,
// or the activity that -Dstart.activity names (such as MainActivity or ClusteringActivity); the
// main looper and the network settle; then the texts the window shows are printed and a PNG
// screenshot is saved under target/. Run and test class path only; see README.md.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.SupportMapFragment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val base = DataServer.start(File("stubs/data"), 8765)
        System.setProperty("skulpturen.bucket", base)
        System.setProperty("skulpturen.trail", "$base/api/track")

        val app = RuntimeEnvironment.getApplication()
        val named = System.getProperty("start.activity")
        val intent = if (named.isNullOrEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setClassName(app, if ('.' in named) named else "${app.packageName}.$named")
        var activity = launch(intent)
        // An activity the first one started (the map after a seen walkthrough) is what shows.
        shadowOf(activity).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }?.let {
            activity = launch(it)
        }

        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        printTexts(root)
        val map = (activity as? FragmentActivity)?.supportFragmentManager?.findFragmentById(
            activity.resources.getIdentifier("map", "id", activity.packageName)
        ) as? SupportMapFragment
        map?.let { printMap(it) }

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-${activity.javaClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${file.absolutePath}")
    }

    /** Creates the intent's activity and lets the main looper and the network settle. */
    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        repeat(80) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return activity
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifEmpty { (view as? EditText)?.hint?.let { "[$it]" } ?: "" }
            if (text.isNotBlank()) println(text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun printMap(fragment: SupportMapFragment) {
        fragment.getMapAsync { map ->
            println("-- map: ${map.markers.count { it.isVisible }} markers, ${map.polylines.count { it.isVisible }} polylines")
            map.markers.filter { it.isVisible }.forEach { println("   marker ${it.title ?: "(cluster)"} at ${it.position}") }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
