/*
 * Shows the details of one artwork passed in the fragment arguments under "artwork". Title, city
 * and distance appear as soon as the view is created. Details are then fetched as JSON on a
 * background thread and, back on the UI thread, fill the description text and an image gallery
 * with page dots. Between onResume and onPause the fragment is registered on the default EventBus,
 * so each LocationUpdateEvent recomputes and redisplays the distance with the same formatting
 * rules used at creation.
 */
package de.belvonix.skulpturenstrasse

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.gson.GsonBuilder
import de.belvonix.skulpturenstrasse.ArtworkListAdapter.Companion.numberFormatKM
import de.belvonix.skulpturenstrasse.ArtworkListAdapter.Companion.numberFormatMeter
import de.belvonix.skulpturenstrasse.adapter.GalleryAdapter
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.info
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.warn

class InfoFragment : Fragment(), AnkoLogger {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val v = inflater.inflate(R.layout.artwork_detail, container, false)

        if (arguments != null) {
            // The caller must store a Serializable Artwork under the key "artwork"; any other type
            // makes this cast throw.
            val artwork = arguments!!.getSerializable("artwork") as Artwork

            v.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_title)
                .setText(artwork.title)
            v.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_subtitle)
                .setText(artwork.city)

            val dist = artwork.distance
            // Distances above 1000 are shown in kilometres, so 2500 becomes
            // numberFormatKM.format(2.5). Values from 0 up to and including 1000 use the metre
            // format. A negative value shows the unknown string.
            if (dist > 1000) {
                v.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_distance)
                    .setText(numberFormatKM.format(dist / 1000.0))
            } else if (dist >= 0) {
                v.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_distance)
                    .setText(numberFormatMeter.format(dist))
            } else {
                v.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_distance)
                    .setText(getString(R.string.unknown))
            }

            // The request runs asynchronously; its result later reaches populate, which expects
            // this view to still exist.
            fetchDetails(artwork.jsonUrl)
        }

        v.findViewById<ImageButton>(de.bratanex.kunstfuehrer.R.id.button_close).setOnClickListener {
            // Popping the back stack removes this detail and returns to the previous screen.
            activity?.supportFragmentManager?.popBackStack()
        }

        return v
    }

    /**
     * MAIN delivery runs this handler on the UI thread, so it can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LocationUpdateEvent) {
        if (arguments != null) {
            val artwork = arguments!!.getSerializable("artwork") as Artwork
            // The distance is recomputed from the new location before it is read; the branches
            // below mirror the thresholds in onCreateView.
            artwork.updateDistance(event.location)

            val dist = artwork.distance

            if (dist > 1000) {
                requireView().findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_distance)?.let {
                    it.text = numberFormatKM.format(dist / 1000.0)
                }
            } else if (dist >= 0) {
                requireView().findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_distance)?.let {
                    it.text = numberFormatMeter.format(dist)
                }
            } else {
                requireView().findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_distance)?.let {
                    it.text = getString(R.string.unknown)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering only while resumed keeps location events from arriving when the fragment is
        // not in the foreground, where requireView could throw.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        // This unregister must pair with the register in onResume, or EventBus keeps delivering to
        // a paused fragment.
        EventBus.getDefault().unregister(this)
    }


    /**
     * Sends a blocking GET inside doAsync. On status 200 the body is parsed into DetailData with
     * Gson, and only the first data entry is displayed. Any other status closes the response and
     * logs a warning.
     */
    private fun fetchDetails(url: String) {
        doAsync {
            val client = OkHttpClient()

            val requestBuilder =
                Request.Builder()
                    .url(url)
            val response = client.newCall(requestBuilder.build())
                .execute()

            when (response.code) {
                200 -> {
                    val artworkDetailResult = GsonBuilder().create().fromJson(response.body?.string(), DetailData::class.java)
                    // An empty data list is logged as a parsing error and leaves the progress bar
                    // visible.
                    if (artworkDetailResult?.data?.size!! > 0) {
                        info { artworkDetailResult.data[0].toString() }
                        // View work has to happen on the UI thread; a closed detail has no view left.
                        uiThread {
                            view?.findViewById<ProgressBar>(de.bratanex.kunstfuehrer.R.id.artpiece_progress)?.let { it.visibility = View.GONE }
                            populate(artworkDetailResult.data[0])
                        }
                    } else {
                        info { "Json Parsing Error" }
                    }
                }
                else -> {
                    response.close()
                    warn { "Api not available" }
                }
            }
        }
    }

    /**
     * Runs on the UI thread. Year, material and description are joined with double line breaks and
     * rendered as HTML in a multi-line TextView.
     */
    private fun populate(detail: ArtworkDetail) {
        // Text
        view?.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_info)?.setSingleLine(false);
        view?.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_info)?.let {
            it.text = Html.fromHtml(detail.year + "<br/><br/>"+ detail.material + "<br/><br/>" +detail.description)
        }

        // Gallery
        if (detail.images.isNotEmpty() && isAdded) {
            requireView().findViewById<ViewPager>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery)?.let {
                it.adapter =
                    GalleryAdapter(
                        context!!, detail.images, withOptions = false
                    )
            }

            // Indicator dots are only built for two or more images, one dot per image, with the
            // first dot active.
            if (detail.images.size > 1) {
                val paddingLeftRight = resources.getDimensionPixelSize(R.dimen.padding_gallery_indicator)
                val dots = arrayOfNulls<ImageView>(detail.images.size)
                for (i in dots.indices) {
                    val llp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // Left, right and bottom margins share one dimension; the top margin is zero.
                    llp.setMargins(paddingLeftRight, 0, paddingLeftRight, paddingLeftRight)

                    val dot = ImageView(context!!)
                    if (i == 0)
                        dot.setImageDrawable(resources.getDrawable(R.drawable.active_dot))
                    else
                        dot.setImageDrawable(resources.getDrawable(R.drawable.inactive_dot))
                    requireView().findViewById<LinearLayout>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery_indicator)?.let {
                        it.addView(dot, llp)
                    }
                    // The dots are kept in an array so the page listener can switch their
                    // drawables later.
                    dots[i] = dot
                }
                requireView().findViewById<LinearLayout>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery_indicator)?.let {
                    it.visibility = View.VISIBLE
                }
                requireView().findViewById<ViewPager>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery)?.let {
                    it.addOnPageChangeListener((object : ViewPager.OnPageChangeListener {
                        // On each page change only the dot at the selected position gets the
                        // active drawable. For position 2 of four images, dot 2 is active and dots
                        // 0, 1 and 3 are inactive.
                        override fun onPageSelected(position: Int) {
                            for (i in dots.indices) {
                                if (i == position)
                                    dots[i]?.setImageDrawable(resources.getDrawable(R.drawable.active_dot))
                                else
                                    dots[i]?.setImageDrawable(resources.getDrawable(R.drawable.inactive_dot))
                            }
                        }

                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {
                        }

                        override fun onPageScrollStateChanged(state: Int) {}
                    }))
                }
            }
        }
    }

    companion object {
        const val REQUEST_GALLERY = 1337
    }
}
