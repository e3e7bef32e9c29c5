/*
 * Shows a list of Image items full-screen in a ViewPager, starting at the index from the
 * "position" extra. When the activity finishes, it returns the last viewed index to the caller as
 * a RESULT_OK result. The "items" extra is read as a serialized array, and if it is missing or
 * empty the pager gets no adapter. For more than one item, a row of dot ImageViews is added, one
 * per item. A page-change listener swaps the active and inactive dot drawables and updates
 * mPageIndex. finish() reads mPageIndex, so leaving by the up arrow or by back both report the
 * page shown.
 */
package de.belvonix.skulpturenstrasse.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.request.RequestOptions

import de.belvonix.skulpturenstrasse.Image
import de.belvonix.skulpturenstrasse.R

class FullscreenGalleryActivity : AppCompatActivity() {

    /**
     * Index of the page on screen. It starts at 0, is set from the "position" extra, then follows
     * each page selection. finish() sends it back.
     */
    var mPageIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gallery_image_detail)
        setSupportActionBar(findViewById<Toolbar>(de.bratanex.kunstfuehrer.R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = ""
        if(intent != null) {
            // The cast is to a nullable array, so a missing extra gives null and skips all gallery
            // setup.
            var items = intent.getSerializableExtra("items") as Array<Image>?
            if(items != null && items.isNotEmpty()) {
                // withOptions is true with centerInside, so images fit the screen without
                // cropping. hasOnclick is false, so tapping a page opens no further full-screen
                // activity.
                findViewById<ViewPager>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery).adapter = GalleryAdapter(this, items.toList(), true, false, RequestOptions().centerInside())
                // Defaults to 0. The same index picks the pager page, mPageIndex and the dot drawn
                // as active.
                val currentpos = intent.getIntExtra("position", 0)
                findViewById<ViewPager>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery).currentItem = currentpos
                mPageIndex = currentpos
                val paddingPx = resources.getDimensionPixelSize(R.dimen.padding_gallery_indicator)
                
                // A single image gets no dots, and the indicator row keeps the visibility from its
                // layout.
                if(items.size>1) {
                    val indicator = mutableListOf<ImageView>()
                    // For example, 3 items with position 1 give the dots inactive, active,
                    // inactive. Each dot has margins of paddingPx on its left, right and bottom.
                    for(i in 0 until items.size) {
                        val params = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        params.setMargins(paddingPx, 0, paddingPx, paddingPx)
                        val imageview = ImageView(this)
                        if(i==currentpos) imageview.setImageDrawable(this.resources.getDrawable(R.drawable.active_dot))
                        else imageview.setImageDrawable(this.resources.getDrawable(R.drawable.inactive_dot))
                        findViewById<LinearLayout>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery_indicator).addView(imageview, params)
                        // The dots are kept in item order, so a list index in onPageSelected
                        // matches a page position.
                        indicator.add(imageview)
                    }
                    findViewById<LinearLayout>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery_indicator).visibility = View.VISIBLE
                    findViewById<ViewPager>(de.bratanex.kunstfuehrer.R.id.artpiece_gallery).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) {
                        }

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        }

                        // Repaints every dot, so only the selected page's dot is active, whichever
                        // one was active before.
                        override fun onPageSelected(position: Int) {
                            indicator.forEachIndexed { index, imageView ->
                                if(index==position) imageView.setImageDrawable(resources.getDrawable(R.drawable.active_dot))
                                else imageView.setImageDrawable(resources.getDrawable(R.drawable.inactive_dot))
                            }
                            mPageIndex = position
                        }
                    })
                }
            }
        }
       
    }

    /**
     * The result is attached in finish itself, so any exit that goes through finish carries the
     * current page index.
     */
    override fun finish() {
        val data = Intent()
        data.putExtra("position", mPageIndex)
        setResult(Activity.RESULT_OK, data)
        super.finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow acts as back, which ends in finish() and so also returns mPageIndex.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
