/*
 * This is an entry screen that shows a four-page onboarding pager the first time, or again on
 * request. onCreate reads the WT_SHOWN flag from private preferences and the help_clicked extra.
 * If the flag is set and help was not requested, it starts ClusteringActivity and finishes.
 * Otherwise it fills an OnboardingAdapter, attaches it to the ViewPager2 with a zoom-out
 * transformer, and links a TabLayout to the pages.
 */
package de.belvonix.skulpturenstrasse.onboarding

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import de.belvonix.skulpturenstrasse.ClusteringActivity
import de.belvonix.skulpturenstrasse.R

import onboarding.OnboardingFragment1
import onboarding.OnboardingFragment2
import onboarding.OnboardingFragment3
import onboarding.OnboardingFragment4

class WalkthroughActivity : AppCompatActivity() {
    lateinit var viewPager2: ViewPager2
    lateinit var tabLayout: TabLayout
    lateinit var adapter: OnboardingAdapter
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById lookups below.
        setContentView(R.layout.activity_walkthrough)
        val fragmentList = ArrayList<Fragment>()
        viewPager2 = findViewById(R.id.view_pager_walktrough)
        tabLayout = findViewById(R.id.into_tab_layout)


        sharedPreferences = getSharedPreferences("WALKTHROUGH", Context.MODE_PRIVATE)
        // Don't display intro if user has already seen it
        val hasSeenIt = sharedPreferences.getBoolean("WT_SHOWN",false)
        // User has clicked the help button in menu to display the walkthrough again.
        val helpClicked = intent.getBooleanExtra("help_clicked", false)
        if(hasSeenIt && !helpClicked) {
            startActivity(Intent(this, ClusteringActivity::class.java))
            // Back from the map leaves the app instead of returning to the intro.
            finish()
            // Returning here skips building the pager for an activity that is already finishing.
            return
        }

        fragmentList.add(OnboardingFragment1())
        fragmentList.add(OnboardingFragment2())
        fragmentList.add(OnboardingFragment3())
        fragmentList.add(OnboardingFragment4())

        // Fragments are added before the adapter is set on the pager, so getItemCount already
        // returns 4 when the pager first asks.
        adapter = OnboardingAdapter(this)
        adapter.addFragments(fragmentList)
        viewPager2.adapter = adapter
        viewPager2.setPageTransformer(ZoomOutPageTransformer())
        // The tab callback is empty, so tabs get no text or icon; the mediator creates one tab per
        // page and keeps the selected tab in step with the pager.
        TabLayoutMediator(tabLayout, viewPager2) { _, _ ->

        }.attach()

    }
}
