package onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import de.belvonix.skulpturenstrasse.ClusteringActivity
import de.belvonix.skulpturenstrasse.R

/** The walkthrough's pages, in the order WalkthroughActivity adds them. */
class OnboardingFragment1 : Fragment(R.layout.fragment_onboarding1)

class OnboardingFragment2 : Fragment(R.layout.fragment_onboarding2)

class OnboardingFragment3 : Fragment(R.layout.fragment_onboarding3)

/**
 * The last page: its button remembers that the walkthrough was seen (WT_SHOWN in WALKTHROUGH),
 * so WalkthroughActivity goes straight on to the map next time, and opens the map.
 */
class OnboardingFragment4 : Fragment(R.layout.fragment_onboarding4) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.onboarding_start).setOnClickListener {
            val activity = requireActivity()
            activity.getSharedPreferences("WALKTHROUGH", Context.MODE_PRIVATE).edit()
                .putBoolean("WT_SHOWN", true).apply()
            startActivity(Intent(activity, ClusteringActivity::class.java))
            activity.finish()
        }
    }
}
