/*
 * Shows the detail overlay for one point passed in the "artwork" argument: its title, city and a
 * live distance, plus info text and an image gallery loaded from JSON URLs. onCreateView fills the
 * static fields and starts readDetails. A successful response is parsed with Gson on an OkHttp
 * thread and handed to populate or populateArtist on the UI thread. The artist request needs
 * kuenstlerUrl, which only the artwork response sets, so the second tab does nothing until the
 * first load has answered. While resumed, the fragment is registered on EventBus and recomputes
 * the distance on each LocationUpdateEvent2.
 */
package de.belvonix.skulpturenstrasse.fragments

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder
import com.wunderlist.slidinglayer.SlidingLayer

import de.belvonix.skulpturenstrasse.ArtistDetail
import de.belvonix.skulpturenstrasse.ArtworkDetail
import de.belvonix.skulpturenstrasse.ArtworkListAdapter
import de.belvonix.skulpturenstrasse.R
import de.belvonix.skulpturenstrasse.adapter.GalleryAdapter
import de.belvonix.skulpturenstrasse.adapter.PioPointListAdapter
import de.belvonix.skulpturenstrasse.model.ArtistDetailData
import de.belvonix.skulpturenstrasse.model.ArtworkDetailData
import de.belvonix.skulpturenstrasse.model.LocationUpdateEvent2
import de.belvonix.skulpturenstrasse.model.PioPoint
import de.belvonix.skulpturenstrasse.utils.aws.AwsCredentialsProvider
import de.belvonix.skulpturenstrasse.utils.aws.AwsS3SignatureBuilder

import java.io.IOException
import java.net.URI
import java.util.Date
import java.util.TreeMap

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.AnkoLogger

/**
 * Acts as its own click listener, used only for the scale button. onViewCreated must have run
 * before populate, populateArtist or onClick, because the lateinit fields they read are assigned
 * there.
 */
class DetailFragment : Fragment(), AnkoLogger, View.OnClickListener {

    companion object {
        const val REQUEST_GALLERY = 1337
    }

    /**
     * Assigned in onViewCreated. slidingLayer is looked up in the hosting activity's layout rather
     * than in this fragment's view.
     */
    lateinit var toggleSlider: ImageButton
    lateinit var slidingLayer: SlidingLayer

    /**
     * Dot images for the gallery page indicator, loaded once in onViewCreated and shared by every
     * indicator that populate and populateArtist build.
     */
    private lateinit var activeDrawable: Drawable
    private lateinit var inactiveDrawable: Drawable

    /**
     * JSON URL of the first kuenstler entry of the artwork response. It is null until readDetails
     * succeeds, is written on the UI thread, and is read by the tab listener to load the second
     * tab.
     */
    private var kuenstlerUrl: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val rootView = inflater.inflate(R.layout.artwork_detail2, container, false)
        //arguments
        arguments?.let { bundle ->
            val artwork = bundle.getSerializable("artwork") as PioPoint
            rootView.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_title).text = artwork.title
            rootView.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_subtitle).text = artwork.city
            rootView.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_subtitle).movementMethod = ScrollingMovementMethod()
            // Distances above 1000 are shown in kilometres, so 2500 is formatted as 2.5. Exactly
            // 1000 goes to the metre branch, and any negative value shows the unknown string.
            val distance = artwork.distance
            //distance
            if (distance > 1000) {
                rootView.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_distance).text = PioPointListAdapter.numberFormatKM.format(distance / 1000.0)
            } else if (distance >= 0) {
                rootView.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_distance).text = PioPointListAdapter.numberFormatMeter.format(distance)
            } else {
                rootView.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_distance).text = getString(R.string.unknown)
            }

            // Each tab selection fetches its data again, with nothing cached: position 0 reloads
            // the artwork and any other position loads the artist. Reselecting a tab does nothing.
            val tabLayout = rootView.findViewById<TabLayout>(de.belvonix.skulpturenstrasse.R.id.tablayout_artwork_details)
                tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        if (tabLayout.selectedTabPosition == 0) {
                            readDetails(artwork.mJsonUrl!!)
                        } else {
                            // Before the artwork has answered there is no artist to load.
                            kuenstlerUrl?.let { readDetailsArtist(it) }
                        }
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                    }


                    override fun onTabReselected(tab: TabLayout.Tab) {
                    }
                })
            //load details
            println("####BeforeCall" + Date())
            // Adding the listener does not report the tab that is already selected, so the first
            // tab's data is requested here directly.
            readDetails(artwork.mJsonUrl!!)
        }

        //set onclick for close overlay
        rootView.findViewById<ImageButton>(de.bratanex.kunstfuehrer.R.id.button_close).setOnClickListener {
            // Closes the overlay by popping the top entry of the activity's back stack.
            activity?.supportFragmentManager?.popBackStack()
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The toggle button belongs to this fragment's view, while the sliding layer it controls
        // belongs to the activity.
        toggleSlider = view.findViewById(R.id.button_scale)
        toggleSlider.setOnClickListener(this)

        // Assumes the fragment's context is an Activity, since it is cast without a check.
        slidingLayer = (context as Activity).findViewById(de.bratanex.kunstfuehrer.R.id.slidingLayer1)
        activeDrawable = ContextCompat.getDrawable(activity!!, R.drawable.active_dot)!!
        inactiveDrawable = ContextCompat.getDrawable(activity!!, R.drawable.inactive_dot)!!
        // Brings the button icon in line with the layer's current state and keeps it updated from
        // then on.
        slidingLayerStateChange()
    }

    /**
     * Delivered on the main thread, so the view can be changed directly. The new distance is
     * computed from the event location and shown with the same thresholds as onCreateView, but
     * through ArtworkListAdapter's formats.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LocationUpdateEvent2) {
        arguments?.let { bundle ->
            val artwork = bundle.getSerializable("artwork") as PioPoint
            artwork.updateDistance(event.location)
            val distance = artwork.distance
            //distance
            if (distance > 1000) {
                view!!.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_distance)?.text = ArtworkListAdapter.numberFormatKM.format(distance / 1000.0)
            } else if (distance >= 0) {
                view!!.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_distance)?.text = ArtworkListAdapter.numberFormatMeter.format(distance)
            } else {
                view!!.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_distance)?.text = getString(R.string.unknown)

            }
        }
    }

    /**
     * EventBus rejects a second registration of the same subscriber, so this must stay paired with
     * the unregister in onPause.
     */
    override fun onResume() {
        super.onResume()
        // register location updates for distance calculation
        EventBus.getDefault().register(this);
    }

    override fun onPause() {
        super.onPause()
        // unregister location updates for distance calculation
        EventBus.getDefault().unregister(this);
    }


    /**
     * Builds the request headers for one URL from its path only, with the host, the region, the
     * service "s3" and GET passed as fixed values. The TreeMap holds extra headers sorted by key,
     * and here it holds only the session token. requireContext throws if the fragment is detached
     * when this runs.
     */
    suspend fun getHeader(url: String): Headers {
        var path = URI.create(url).path
        var map = TreeMap<String, String>()

        // The provider returns temporary session credentials; any other credential type fails there.
        var cred = AwsCredentialsProvider.getCredentials(requireContext())
        map.put("x-amz-security-token", cred.getSessionToken())
        return AwsS3SignatureBuilder(
            cred.getAWSAccessKeyId(), cred.getAWSSecretKey(), "eu-central-1", "s3", "GET",
            path, "media-bucket.storage.example", null, null, map
        ).okHttpHeader
    }

    /**
     * Runs in GlobalScope because getHeader is a suspend function. The call itself is enqueued on
     * a new OkHttpClient, so its callbacks arrive on an OkHttp worker thread, and every view
     * change is posted to the UI thread through runOnUiThread. A failure is only printed.
     */
    fun readDetails(artworkDetailUrl: String) {
        GlobalScope.launch {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(artworkDetailUrl)

            request.headers(getHeader(artworkDetailUrl))
            client.newCall(request.build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {

                    // Only status 200 is parsed. The body string can be read only once, so it goes
                    // straight into Gson.
                    if (response.code == 200) {
                        val gson = GsonBuilder().create()
                        val artworkDetailData = gson.fromJson(response.body?.string(), ArtworkDetailData::class.java)
                        println("####OnResponse" + Date())
                        // A null body, a null parse result or an empty data list falls through
                        // this check, and nothing is shown.
                        if (artworkDetailData?.data?.isNotEmpty() == true) {
                            // remove loading indicator
                            activity?.runOnUiThread {
                                // A detail closed while the request ran has no view left.
                                if (view == null) return@runOnUiThread
                                view!!.findViewById<ProgressBar>(de.bratanex.kunstfuehrer.R.id.artpiece_progress)
                                    ?.visibility = View.GONE
                                // Only the first artist of the first record is kept, for the
                                // second tab to load.
                                kuenstlerUrl = artworkDetailData.data[0].kuenstler[0].jsonUrl
                                populate(artworkDetailData.data[0])
                            }
                        }

                    } else {
                        response.close()
                    }
                }

            })
        }

    }

    /**
     * Works the same way as readDetails but parses ArtistDetailData and leaves kuenstlerUrl
     * unchanged.
     */
    fun readDetailsArtist(kuenstlerURL: String) {
        GlobalScope.launch {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(kuenstlerURL)

            request.headers(getHeader(kuenstlerURL))
            client.newCall(request.build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {

                    if (response.code == 200) {
                        val gson = GsonBuilder().create()
                        val artistDetailData = gson.fromJson(response.body?.string(), ArtistDetailData::class.java)
                        println("####OnResponse" + Date())
                        if (artistDetailData?.data?.isNotEmpty() == true) {
                            // remove loading indicator
                            activity?.runOnUiThread {
                                if (view == null) return@runOnUiThread
                                view!!.findViewById<ProgressBar>(de.bratanex.kunstfuehrer.R.id.artpiece_progress)
                                    ?.visibility = View.GONE
                                populateArtist(artistDetailData.data[0])
                            }
                        }

                    } else {
                        response.close()
                    }
                }

            })
        }

    }

    /**
     * Rebuilds the info text and gallery for an artwork. The indicator is emptied first so that
     * repeated loads, such as switching tabs, do not stack dots. Year, material and description
     * are joined as HTML with a blank line between them.
     */
    fun populate(artwork: ArtworkDetail) {
        view!!.findViewById<LinearLayout>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery_indicator)?.removeAllViews()
        view?.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_info)?.setSingleLine(false)
        view?.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_info)?.text = Html.fromHtml(
            artwork.year + "<br/><br/>"
                    + artwork.material + "<br/><br/>"
                    + artwork.description
        )

        // isAdded guards the later context!! and resources calls, which need the fragment to be
        // attached.
        if (!artwork.images.isEmpty() && isAdded) {
            // The artist tab hides the frame when the artist has no images.
            view!!.findViewById<FrameLayout>(de.bratanex.kunstfuehrer.R.id.framelayout_artpiece_adapter).visibility = View.VISIBLE
            // Replaces any adapter left by an earlier load, including one set by populateArtist.
            view!!.findViewById<ViewPager>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery)?.adapter =
                GalleryAdapter(this.context!!, artwork.images, true)
            // Dots are built only for two or more images. For 3 images, three ImageViews are added
            // and dot 0 starts active, matching the first page.
            if (artwork.images.size > 1) {
                val margin = resources.getDimensionPixelSize(R.dimen.padding_gallery_indicator)
                val dots = arrayOfNulls<ImageView>(artwork.images.size)
                for (i in 0 until dots.size) {
                    val dotParam = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    dotParam.setMargins(margin, 0, margin, margin)
                    dots[i] = ImageView(this.context!!)

                    dots[i]!!.setImageDrawable(if (i == 0) activeDrawable else inactiveDrawable)
                    view!!.findViewById<LinearLayout>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery_indicator)
                        ?.addView(dots[i], dotParam)
                }
                view!!.findViewById<LinearLayout>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery_indicator)
                    ?.visibility = View.VISIBLE

                view!!.findViewById<ViewPager>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery)
                    ?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) {}

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                        // Only the dot at the selected position becomes active. Selecting page 2
                        // of 3 sets dot 2 active and dots 0 and 1 inactive.
                        override fun onPageSelected(position: Int) {
                            dots.forEachIndexed { index, imageView ->
                                if (index == position)
                                    imageView!!.setImageDrawable(activeDrawable)
                                else {
                                    imageView!!.setImageDrawable(inactiveDrawable)
                                }
                            }
                        }

                    })
            }
        }
    }


    /**
     * Does the same as populate, but the text holds the name and bio. It hides the indicator when
     * there is a single image and hides the whole gallery frame when there are no images, a frame
     * that populate makes visible again.
     */
    fun populateArtist(artist: ArtistDetail) {
        view!!.findViewById<LinearLayout>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery_indicator)?.removeAllViews()
        view?.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_info)?.setSingleLine(false)
        view?.findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.artpiece_info)?.text = Html.fromHtml(
            artist.name + "<br/><br/>"
                    + artist.bio + "<br/><br/>"
        )

        // Both a non-empty image list and an attached fragment are needed. Otherwise the else
        // branch hides the frame.
        if (!artist.images.isEmpty() && isAdded) {
            view!!.findViewById<ViewPager>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery)?.adapter =
                GalleryAdapter(this.context!!, artist.images, false)
            if (artist.images.size > 1) {
                val margin = resources.getDimensionPixelSize(R.dimen.padding_gallery_indicator)
                val dots = arrayOfNulls<ImageView>(artist.images.size)
                for (i in 0 until dots.size) {
                    val dotParam = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    dotParam.setMargins(margin, 0, margin, margin)
                    dots[i] = ImageView(this.context!!)

                    dots[i]!!.setImageDrawable(if (i == 0) activeDrawable else inactiveDrawable)
                    view!!.findViewById<LinearLayout>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery_indicator)
                        ?.addView(dots[i], dotParam)
                }
                view!!.findViewById<LinearLayout>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery_indicator)
                    ?.visibility = View.VISIBLE

                view!!.findViewById<ViewPager>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery)
                    ?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) {}

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                        override fun onPageSelected(position: Int) {
                            dots.forEachIndexed { index, imageView ->
                                if (index == position)
                                    imageView!!.setImageDrawable(activeDrawable)
                                else {
                                    imageView!!.setImageDrawable(inactiveDrawable)
                                }
                            }
                        }

                    })
            } else {
                // With exactly one image there is nothing to page through, so the indicator is
                // hidden.
                view!!.findViewById<LinearLayout>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery_indicator)
                    ?.visibility = View.GONE
            }
        } else {
            // Hidden when the artist has no images or the fragment is no longer added.
            view!!.findViewById<FrameLayout>(de.bratanex.kunstfuehrer.R.id.framelayout_artpiece_adapter).visibility = View.GONE
        }
    }

    /**
     * sets the icon of the toggle button according to the state of the sliding layer
     * and keeps it updated on state changes
     */
    private fun slidingLayerStateChange() {


        // An opened layer gets the shrink icon, and preview or closed gets the enlarge icon. Any
        // other state leaves the icon unchanged until the listener reports a change.
        if (slidingLayer.isOpened) {
            toggleSlider.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.button_scale_down))

        } else if (slidingLayer.isInPreviewMode || slidingLayer.isClosed) {
            toggleSlider.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.button_scale))
        }

        // Set on the activity's layer each time this view is created. Only the three start
        // callbacks change the icon, and the finished callbacks do nothing.
        slidingLayer.setOnInteractListener(object : SlidingLayer.OnInteractListener {
            override fun onOpen() {
                toggleSlider.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.button_scale_down))

            }

            override fun onShowPreview() {
                toggleSlider.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.button_scale))
            }

            override fun onClose() {
                toggleSlider.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.button_scale))
            }

            override fun onOpened() {
            }

            override fun onPreviewShowed() {
            }

            override fun onClosed() {
            }
        })
    }

    /**
     * opens or closes the sliding layer depending on its state
     */
    override fun onClick(v: View?) {
        // The button toggles between the two layer states with animation. Its content description
        // is changed along with each toggle so that it names the action the next click will take.
        v?.let {
            when (v.id) {
                R.id.button_scale -> if (slidingLayer.isOpened) {
                    slidingLayer.closeLayer(true)
                    toggleSlider.contentDescription = "Detailansicht vergrößern"
                } else {
                    toggleSlider.contentDescription = "Detailansicht verkleinern"
                    slidingLayer.openLayer(true)
                }
            }
        }
    }
}
