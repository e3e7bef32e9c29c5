/*
 * A pager adapter that serves pre-built fragments. addFragments appends to the list that
 * createFragment indexes and getItemCount sizes, so fragments must be added before the pager uses
 * the adapter.
 */
package de.belvonix.skulpturenstrasse.onboarding

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class OnboardingAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {

    private val fragmentList = ArrayList<Fragment>()

    override fun createFragment(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getItemCount(): Int {
        return fragmentList.size
    }

    fun addFragments(fragments: ArrayList<Fragment>?) {
        // The !! operator throws NullPointerException on a null argument.
        fragmentList.addAll(fragments!!)
    }
}
