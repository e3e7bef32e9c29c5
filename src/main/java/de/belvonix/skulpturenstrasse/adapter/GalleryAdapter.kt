/*
 * A ViewPager adapter that shows each Image as an ImageView, loaded by Glide from its URL, with
 * the request signed for S3 using session credentials. Each page's headers are built lazily. Glide
 * calls the Headers lambda when it fetches, and that lambda blocks on getHeader to get credentials
 * and sign the URL's path. Options apply only when withOptions is true. With hasOnclick, a tap
 * opens FullscreenGalleryActivity with all items and the tapped index, for a result under
 * DetailFragment.REQUEST_GALLERY. Each page is its own ImageView, so isViewFromObject compares by
 * equality and destroyItem removes the object itself.
 */
package de.belvonix.skulpturenstrasse.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.amazonaws.auth.AWSSessionCredentials
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions

import de.belvonix.skulpturenstrasse.Image
import de.belvonix.skulpturenstrasse.R
import de.belvonix.skulpturenstrasse.fragments.DetailFragment
import de.belvonix.skulpturenstrasse.utils.aws.AwsCredentialsProvider
import de.belvonix.skulpturenstrasse.utils.aws.AwsS3SignatureBuilder

import java.io.Serializable
import java.net.URI
import java.util.TreeMap

import kotlinx.coroutines.runBlocking

class GalleryAdapter(val context: Context, private val items: List<Image>, val withOptions: Boolean, val hasOnclick: Boolean = true, val options: RequestOptions = RequestOptions().centerCrop()) : PagerAdapter() {
    /**
     * instantiateItem returns the ImageView itself as the page key, so a view matches only its own
     * page.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int = items.size


    // Builds signed S3 request headers for the given image URL
    private suspend fun getHeader(url: String): LazyHeaders {
        // Only the path of the URL goes to the signer. The host is passed separately as a fixed
        // name.
        val path = URI.create(url).path
        // A TreeMap keeps header names in sorted order.
        val headers: TreeMap<String, String> = TreeMap()
        val awsCred: AWSSessionCredentials =
            AwsCredentialsProvider.getCredentials(context)
        // The session token is passed in the headers that get signed.
        headers["x-amz-security-token"] = awsCred.sessionToken
        // Region, service, method and host are fixed, so every image is signed as a GET against
        // the same host.
        return AwsS3SignatureBuilder(awsCred.awsAccessKeyId, awsCred.awsSecretKey, "eu-central-1", "s3", "GET", path, "images.storage.example", headers = headers)
            .lazyHeaders
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated with attachToRoot false and then added by hand, so the view joins the container
        // exactly once.
        val imageView = ((context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater).inflate(R.layout.gallery_image, container, false) as ImageView
        container.addView(imageView)
        
        val item = items[position]

        // The headers are signed when Glide fetches the image, on its own thread, so the page is
        // made without waiting for credentials.
        val glideUrl = GlideUrl(item.url, Headers { runBlocking { getHeader(item.url) }.headers })
        // Without withOptions, Glide's defaults apply and the options field (centerCrop by
        // default) is not used.
        if(withOptions) Glide.with(context).load(glideUrl).apply(options).into(imageView)
        else Glide.with(context).load(glideUrl).into(imageView)
    
        if(hasOnclick) {
            // The listener captures the position this page was created for.
            imageView.setOnClickListener {
                val intent = Intent(context, FullscreenGalleryActivity::class.java)
                intent.putExtra("position", position)
                // Passes the whole list plus the tapped index.
                intent.putExtra("items", items.toTypedArray() as Serializable)
                (context as Activity).startActivityForResult(intent, DetailFragment.REQUEST_GALLERY)
            }
        }
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the ImageView returned by instantiateItem for this page.
        container.removeView(`object` as ImageView)
    }
}
