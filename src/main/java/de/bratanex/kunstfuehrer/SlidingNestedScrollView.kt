/*
 * Couples a nested scroll view to the SlidingLayer found under R.id.slidingLayer1 in the hosting
 * Activity, so the context must be an Activity. Scrolling down opens the layer fully, while
 * overscrolling at the top steps it back from open to preview, or from preview to closed. Each
 * such change calls disableForAnimation, and onTouchEvent then keeps touches from reaching the
 * scroll handling until the current gesture ends or a new one begins.
 */
package de.bratanex.kunstfuehrer

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView
import com.wunderlist.slidinglayer.SlidingLayer
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/**
 * Class for checking if the scroll view is scrolled further down/up after fully closing/opening
 */

class SlidingNestedScrollView : NestedScrollView, AnkoLogger {

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    /**
     * Cleared by disableForAnimation; onTouchEvent sets it again on the next UP, CANCEL or DOWN
     * event.
     */
    private var touchable = true

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        // Acts only when the vertical scroll is clamped at the top edge, meaning an upward
        // overscroll past scrollY 0.
        if (clampedY && scrollY == 0) {
            val layer: SlidingLayer = (context as Activity).findViewById<SlidingLayer>(R.id.slidingLayer1)

            if (layer.isOpened) {
                layer.openPreview(true)
                disableForAnimation()
            } else if (layer.isInPreviewMode) {
                layer.closeLayer(true)
                disableForAnimation()
            }


        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // A larger t than oldt means the content moved down, for example from 0 to 12.
        if (t > oldt) {
            val layer: SlidingLayer = (context as Activity).findViewById<SlidingLayer>(R.id.slidingLayer1)

                if (!layer.isOpened) {
                    layer.openLayer(true)
                    // Resets the content to the top as the layer opens fully.
                    scrollTo(0, 0)
                    disableForAnimation()
                }

        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        info {
            "Touch ${ev.action}, touchable $touchable"
        }

        // While untouchable, super sees only a DOWN, which starts a new gesture; otherwise false is
        // returned.
        val result = (touchable || ev.action == MotionEvent.ACTION_DOWN) && super.onTouchEvent(ev)

        // touch handling is re-enabled once a gesture starts or ends
        if (!touchable) {
            touchable = ev.action == MotionEvent.ACTION_UP
                    || ev.action == MotionEvent.ACTION_CANCEL
                    || ev.action == MotionEvent.ACTION_DOWN
        }
        return result
    }

     /**
      * Only clears the flag; nothing here sets it back, as onTouchEvent does that.
      */
     fun disableForAnimation() {
        touchable = false
    }
}
