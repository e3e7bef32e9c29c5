package de.belvonix.skulpturenstrasse

import android.app.Activity
import android.content.Intent
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launcherShowsFourOnboardingPages() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        assertEquals(4, activity.findViewById<ViewPager2>(R.id.view_pager_walktrough).adapter!!.itemCount)
        assertEquals(4, activity.findViewById<TabLayout>(R.id.into_tab_layout).tabCount)
    }
}
