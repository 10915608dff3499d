/*
 * Provides a floating action button that the user can drag around its parent and that still clicks
 * on a plain tap. Each constructor registers the button as its own touch listener. A press records
 * where the finger landed and its offset from the button. Each move uses that offset to place the
 * button, kept inside the parent minus the margins. Release turns a drag into a cancel, and the
 * event is never consumed so the normal click handling still decides the outcome.
 */
package com.alnoren.primebrowser.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.alnoren.primebrowser.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class DraggableFloatingActionButton : FloatingActionButton,
    View.OnTouchListener {

    private var lastEvent = 0
    /**
     * Offset from the finger's raw screen position to the button's position, fixed at press time
     * so the button keeps the same grip point while dragged.
     */
    private var dX = 0f
    private var dY = 0f
    /**
     * Raw screen position of the press, compared on release against the touch slop.
     */
    private var downRawX = 0f
    private var downRawY = 0f

    constructor(context: Context) : super(context) {
        setOnTouchListener(this@DraggableFloatingActionButton)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    ) {
        setOnTouchListener(this@DraggableFloatingActionButton)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setOnTouchListener(this@DraggableFloatingActionButton)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        val params = v?.layoutParams as ViewGroup.MarginLayoutParams
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                // Example: a button at x 100 pressed at rawX 130 gives dX = -30; a later move to
                // rawX 200 puts the button at x 170.
                dX = v.x - downRawX
                dY = v.y - downRawY
                lastEvent = event.action
            }

            MotionEvent.ACTION_MOVE -> {
                val viewWidth = v.width
                val viewHeight = v.height
                val viewParent = v.parent as View
                val parentWidth = viewParent.width
                val parentHeight = viewParent.height
                var newX = event.rawX + dX
                newX = max(params.leftMargin.toFloat(), newX)
                // Clamps the right edge: with parent width 1080, button width 150 and right margin
                // 16, newX can be at most 914.
                newX = min(
                    (parentWidth - viewWidth - params.rightMargin).toFloat(),
                    newX
                )
                var newY = event.rawY + dY
                newY = max(params.topMargin.toFloat(), newY) // Top margin
                newY = (min(
                    (parentHeight - viewHeight - params.bottomMargin).toFloat(),
                    newY
                ) // Bottom margin

                        )
                // A zero duration makes the move take effect at once, so the button follows the
                // finger with no lag.
                v.animate().x(newX).y(newY).setDuration(0).start()
                lastEvent = event.action
            }

            MotionEvent.ACTION_UP -> {
                // A drag past the touch slop ends as a cancel, so the button drops its pressed
                // state and does not click.
                val touchSlop = ViewConfiguration.get(v.context).scaledTouchSlop
                if (abs(event.rawX - downRawX) > touchSlop || abs(event.rawY - downRawY) > touchSlop)
                    event.action = MotionEvent.ACTION_CANCEL
            }
        }
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs and a tap clicks.
        return false
    }
    /**
     * Plays the bounce animation on the main thread
     */
    fun showAnimation() {
        // The animation is loaded on the calling thread, and only its start is posted to the main
        // dispatcher.
        val bounceAnimation = AnimationUtils.loadAnimation(context, R.anim.bounce_animation)
        GlobalScope.launch(Dispatchers.Main) {
            startAnimation(bounceAnimation)
        }
    }
}
