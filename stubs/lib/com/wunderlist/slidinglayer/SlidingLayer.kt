// Stand-in for the SlidingLayer view (com.wunderlist.slidinglayer), which no registry serves: a
// FrameLayout that keeps the layer's closed, preview or opened state, shows it by its height (closed:
// the layout's, opened: the whole parent, preview: halfway between), with no animation, and tells
// its listener of each change, with only the members this app calls, written from its calls.
package com.wunderlist.slidinglayer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class SlidingLayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private enum class State { CLOSED, PREVIEW, OPENED }

    private var state = State.CLOSED
    private var listener: OnInteractListener? = null
    /** The height that the layout gives the layer, kept while it is closed. */
    private var closedHeight = 0

    val isOpened: Boolean
        get() = state == State.OPENED
    val isInPreviewMode: Boolean
        get() = state == State.PREVIEW
    val isClosed: Boolean
        get() = state == State.CLOSED

    fun openLayer(smoothAnimation: Boolean) = moveTo(State.OPENED)

    fun openPreview(smoothAnimation: Boolean) = moveTo(State.PREVIEW)

    fun closeLayer(smoothAnimation: Boolean) = moveTo(State.CLOSED)

    fun setOnInteractListener(listener: OnInteractListener) {
        this.listener = listener
    }

    /** There is no animation: the start and the end of the move are reported at once. */
    private fun moveTo(target: State) {
        if (target == state) return
        if (state == State.CLOSED) closedHeight = layoutParams.height
        state = target
        layoutParams.height = when (target) {
            State.OPENED -> LayoutParams.MATCH_PARENT
            State.PREVIEW -> (closedHeight + (parent as View).height) / 2
            State.CLOSED -> closedHeight
        }
        requestLayout()
        val listener = listener ?: return
        when (target) {
            State.OPENED -> { listener.onOpen(); listener.onOpened() }
            State.PREVIEW -> { listener.onShowPreview(); listener.onPreviewShowed() }
            State.CLOSED -> { listener.onClose(); listener.onClosed() }
        }
    }

    interface OnInteractListener {
        fun onOpen()
        fun onShowPreview()
        fun onClose()
        fun onOpened()
        fun onPreviewShowed()
        fun onClosed()
    }
}
