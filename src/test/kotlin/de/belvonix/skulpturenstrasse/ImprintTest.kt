/*
 * Opens the imprint from ClusteringActivity's drawer and the privacy page from MainActivity's
 * drawer, then checks the texts, links and up button of each. Under Robolectric a started activity
 * is only recorded, not launched. openFromDrawer therefore takes the recorded intent and builds
 * ImpressumActivity from it itself.
 */
package de.belvonix.skulpturenstrasse

import android.app.Activity
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Imprint and privacy, from the drawers of both map screens. */
class ImprintTest : AppTest() {

    private fun openFromDrawer(screen: Activity, item: Int): ImpressumActivity {
        screen.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return Robolectric.buildActivity(ImpressumActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
    }

    /**
     * Returns the CharSequence rather than a String, so spans survive for the Spanned cast and the
     * link count.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text

    @Test
    fun theDrawersOpenImprintAndPrivacyWithTheirTextsAndLinksAndUpGoesBack() {
        val imprint = openFromDrawer(start<ClusteringActivity>(), R.id.nav_impressum)
        assertEquals("Impressum", imprint.text(R.id.toolbar_title).toString())
        val content = imprint.text(R.id.impressum_content) as Spanned
        assertTrue(content.toString().startsWith("Skulpturenstraße"))
        // The imprint must carry exactly one link. The LinkMovementMethod checked next is what
        // makes that link respond to taps.
        assertEquals(1, content.getSpans(0, content.length, URLSpan::class.java).size)
        assertTrue(imprint.findViewById<TextView>(R.id.impressum_content).movementMethod is LinkMovementMethod)
        // The imprint leaves the second text block empty; only the privacy page fills it.
        assertEquals("", imprint.text(R.id.impressum_content_sec).toString())

        val privacy = openFromDrawer(start<MainActivity>(), R.id.nav_privacy)
        assertEquals("Datenschutz", privacy.text(R.id.toolbar_title).toString())
        assertTrue(privacy.text(R.id.impressum_content).startsWith("Standort"))
        assertTrue(privacy.text(R.id.impressum_content_sec).startsWith("Kartendienst"))
        // The home (up) item must finish the activity rather than start another screen.
        shadowOf(privacy).clickMenuItem(android.R.id.home)
        assertTrue(privacy.isFinishing)
    }
}
