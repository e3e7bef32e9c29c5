/*
 * A NestedScrollView that drives a SlidingLayer in its host Activity from its own scroll events.
 * Scrolling down opens the layer fully, and an overscroll at the top edge steps the layer back to
 * preview or closes it. After each such layer change it ignores the rest of the current touch
 * gesture, so the gesture that started the animation does not also scroll the content. Both scroll
 * callbacks look the layer up by id on every call and clear isTouchable. onTouchEvent sets it
 * again when the gesture ends or a new one starts. The context is cast to Activity, so the view
 * must be inflated inside one.
 */
package de.belvonix.skulpturenstrasse

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.core.widget.NestedScrollView

import com.wunderlist.slidinglayer.SlidingLayer

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class SlidingLayerNestedScrollView : NestedScrollView, AnkoLogger {

    /**
     * Cleared by disableForAnimation. While it is false, onTouchEvent passes only DOWN events to
     * the scroll handling.
     */
    private var isTouchable = true


    constructor(context: Context) : super(context) {}

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {}

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {}


    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        if (clampedY) { // We've reached top or bottom
            // A clamped overscroll with scrollY 0 is one past the top edge. An overscroll at the
            // bottom does nothing here.
            if (scrollY == 0) {
                val layer = (this.context as Activity).findViewById<SlidingLayer>(de.bratanex.kunstfuehrer.R.id.slidingLayer1)
                // Steps the layer down one state: an opened layer goes to preview, and a layer in
                // preview closes. A closed layer is left alone.
                if (layer.isOpened) {
                    layer.openPreview(true)
                    disableForAnimation()
                } else if (layer.isInPreviewMode) {
                    layer.closeLayer(true)
                    disableForAnimation()
                }
            }
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (t > oldt) { // Scrolled down => open the layer
            if (!((this.context as Activity).findViewById<SlidingLayer>(de.bratanex.kunstfuehrer.R.id.slidingLayer1)).isOpened) {
                ((this.context as Activity).findViewById<SlidingLayer>(de.bratanex.kunstfuehrer.R.id.slidingLayer1)).openLayer(true)
                // Puts the content back at the top, so the downward scroll that opened the layer
                // leaves no offset behind.
                this.scrollTo(0, 0)
                disableForAnimation()
            }
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        info {
            "Touch ${ev.action}, touchable $isTouchable"
        }
        // While not touchable, the scroll view gets only a DOWN, which starts a new gesture.
        val handled = ((isTouchable || ev.action == MotionEvent.ACTION_DOWN) && super.onTouchEvent(ev))
        // Touch comes back on UP, CANCEL or DOWN. An UP or CANCEL that restores it is still
        // swallowed, because handled was computed first.
        if (!isTouchable) isTouchable = (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL || ev.action == MotionEvent.ACTION_DOWN)
        return handled
    }

    /**
     * Called right after each layer animation starts. The flag stays false until onTouchEvent sees
     * UP, CANCEL or DOWN.
     */
    fun disableForAnimation() {
        this.isTouchable = false
    }
}
