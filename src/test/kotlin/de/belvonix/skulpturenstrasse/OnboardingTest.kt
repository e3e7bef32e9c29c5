package de.belvonix.skulpturenstrasse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Button
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import de.belvonix.skulpturenstrasse.onboarding.WalkthroughActivity
import onboarding.OnboardingFragment4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The onboarding walkthrough, from the launcher. */
class OnboardingTest : AppTest() {

    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): Activity {
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    private fun Activity.startedActivity() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun theLauncherShowsFourPagesWithATabEach() {
        val activity = launch()

        assertEquals(4, activity.findViewById<ViewPager2>(R.id.view_pager_walktrough).adapter!!.itemCount)
        assertEquals(4, activity.findViewById<TabLayout>(R.id.into_tab_layout).tabCount)
    }

    @Test
    fun theLastPageRemembersTheWalkthroughAndGoesOnToTheMap() {
        val activity = launch() as WalkthroughActivity
        activity.viewPager2.currentItem = 3
        settle { activity.supportFragmentManager.fragments.any { it is OnboardingFragment4 && it.view != null } }
        val lastPage = activity.supportFragmentManager.fragments.first { it is OnboardingFragment4 }
        lastPage.requireView().findViewById<Button>(R.id.onboarding_start).performClick()

        assertTrue(app.getSharedPreferences("WALKTHROUGH", Context.MODE_PRIVATE).getBoolean("WT_SHOWN", false))
        assertEquals(ClusteringActivity::class.java.name, activity.startedActivity())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aSeenWalkthroughGoesStraightToTheMapAndHelpShowsItAgain() {
        app.getSharedPreferences("WALKTHROUGH", Context.MODE_PRIVATE).edit().putBoolean("WT_SHOWN", true).commit()
        val seen = launch()
        assertEquals(ClusteringActivity::class.java.name, seen.startedActivity())
        assertTrue(seen.isFinishing)

        val map = start<ClusteringActivity>()
        map.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_help, 0)
        val help = shadowOf(map).nextStartedActivity
        assertTrue(help.getBooleanExtra("help_clicked", false))
        val walkthrough = launch(help)
        assertNull(walkthrough.startedActivity())
        assertEquals(4, walkthrough.findViewById<ViewPager2>(R.id.view_pager_walktrough).adapter!!.itemCount)
    }
}
