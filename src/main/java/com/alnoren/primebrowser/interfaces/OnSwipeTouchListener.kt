/*
 * Turns touches on a view into video player gestures. Events with several pointers go to a scale
 * detector that reports a clamped zoom factor. Taps go to a GestureDetector: a double tap picks
 * backward, play/pause or forward by its x position, and a single tap calls onClick. All other
 * events are tracked as swipes. Horizontal swipes become seek targets built from currentPosition
 * and duration, and vertical swipes become volume or brightness steps. Subclasses implement the
 * abstract callbacks, keep currentPosition and duration current, and must set context and call
 * initScaleListener before multi-touch input arrives.
 */
package com.alnoren.primebrowser.interfaces

import android.graphics.PointF
import android.util.DisplayMetrics
import android.util.SizeF
import android.util.TypedValue
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.View.OnTouchListener
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.extenstions.getReadableDuration
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

abstract class OnSwipeTouchListener : OnTouchListener {
    /**
     * Raw pixel coordinates of the latest ACTION_DOWN; initialX picks the volume or brightness
     * side for the whole vertical swipe.
     */
    private var initialX = 0.0f
    private var initialY = 0.0f
    private var lastDoubleTapPoint: PointF? = null
    private var lastDoubleTapPointMillis: Long = 0
    private var lastSwipePoint: PointF? = null
    private var lastSwipePointMillis: Long = 0
    /**
     * diffTime and finalTime start at -1 and then hold the clamped jump and target of the most
     * recent seek.
     */
    var diffTime:Float = -1F
    /**
     * Set by the subclass; the seek math reads currentPosition and duration and clamps targets
     * into 0..duration.
     */
    protected var currentPosition: Long = 0
    var finalTime:Float = -1F
    protected var duration: Long = 0
    /**
     * Must be assigned before initScaleListener or any tap or seek, since the scale detector and
     * getScreenWidth both read it.
     */
    lateinit var context: Context
    lateinit var mScaleGestureDetector:ScaleGestureDetector

    /**
     * Accumulates across pinch gestures, multiplied by each step and kept within 0.1..10.
     */
    private var mScalefactor = 1f

    enum class Direction {
        LEFT, RIGHT, UP, DOWN
    }

    /**
     * Built at construction with DownloaderIn.instance as its context.
     */
    private val gestureDetector = GestureDetector(DownloaderIn.instance, object: SimpleOnGestureListener() {

        override fun onDoubleTap(e: MotionEvent?): Boolean {
            e?.let {
               // Zones compare raw pixels against the screen width: for 1000 px the bounds are
               // 400, 600 and 1400, so every tap past 600 px takes the forward branch.
               if(it.x <= getBackwardHalf()) {
                   onDoubleClickBackward()
               } else if(it.x <= getPlayPauseHalf()) {
                   onPlayPause()
               } else if(it.x <= getForwardHalf()) {
                   onDoubleClickForward()
               }
            }
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            onClick()
            return true
        }

    })


    /**
     * Divides by display density: 720 px at density 2 gives 360 dp.
     */
    protected open fun pxToDp(px: Float, context: Context): Float {
        return px / context.resources.displayMetrics.density
    }

    protected open fun dpToPx(dp: Float, context: Context): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics
        )
    }

    protected open fun setLastSwipePoint(to: PointF) {
        lastSwipePoint = to
        lastSwipePointMillis = System.currentTimeMillis()
    }

    /**
     * Needs context set first; call it before multi-touch input because onTouch uses this lateinit
     * detector.
     */
    fun initScaleListener(){
        mScaleGestureDetector = ScaleGestureDetector(context, object :ScaleGestureDetector.SimpleOnScaleGestureListener(){
            override fun onScale(detector: ScaleGestureDetector?): Boolean {
                // Example: at 8, a step of 1.5 gives 12, which is clamped to 10.
                mScalefactor *= detector?.scaleFactor ?: 1f
                mScalefactor = max(0.1f, min(mScalefactor, 10.0f))
                onZoom(mScalefactor)
                return true
            }

        })
    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // Any event with two or more pointers goes only to the scale detector; a null event counts
        // as zero pointers.
        if(event?.pointerCount?:0 > 1) {
            mScaleGestureDetector.onTouchEvent(event)
            return true
        }
        // When the tap detector reports the event as handled, the swipe logic below does not see
        // it.
        if(gestureDetector.onTouchEvent(event)) {
            return true
        }
        view?.let { v ->
            val context = v.context
            event?.let { motionEvent->
                val point = PointF(pxToDp(motionEvent.x, context), pxToDp(motionEvent.y, context))
                // Events without an input device fall through and return false.
                motionEvent.device?.let { inputDevice->
                    val xMotionRange = inputDevice.getMotionRange(MotionEvent.AXIS_X)
                    val yMotionRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y)
                    val maxX = pxToDp(xMotionRange.range, context)
                    val maxY = pxToDp(yMotionRange.range, context)

                    val screenSize = SizeF(maxX, maxY)

                    when (motionEvent.action) {
                        MotionEvent.ACTION_DOWN -> {
                            initialX = motionEvent.x
                            initialY = motionEvent.y
                            lastDoubleTapPoint = point
                            lastDoubleTapPointMillis = System.currentTimeMillis()
                            // Seeds the swipe baseline; MOVE dereferences lastSwipePoint and
                            // relies on this DOWN having come first.
                            setLastSwipePoint(point)
                            onBeforeTouch()
                        }

                        MotionEvent.ACTION_MOVE -> {
                            // Differences are last minus current, so moving toward smaller x or y
                            // makes them positive.
                            val xDifference = lastSwipePoint!!.x - point.x
                            val yDifference = lastSwipePoint!!.y - point.y

                            // Returning before the baseline update lets small moves add up: three
                            // 4 dp steps reach 12 dp and then act.
                            if (abs(xDifference) < 10 && abs(yDifference) < 10) return false

                            // Horizontal swipes seek; vertical swipes change volume on the right half and brightness on the left half
                            if(abs(xDifference) > abs(yDifference)) {
                                if(xDifference > 0) {
                                    performPlayerSeekOperation(Direction.RIGHT, xDifference)
                                } else {
                                    performPlayerSeekOperation(Direction.LEFT, -xDifference)
                                }
                            } else {
                                // The side comes from where the touch started, so sliding across
                                // the middle keeps the same control; upward motion raises.
                                if(initialX>=getScreenWidth()/2) {
                                    if(yDifference > 0) {
                                        adjustVolume(true)
                                    } else {
                                        adjustVolume(false)
                                    }
                                } else {
                                    if(yDifference > 0) {
                                        adjustBrightness(1)
                                    } else {
                                        adjustBrightness(-1)
                                    }
                                }
                            }
                            // Each move past the threshold triggers one volume or brightness step,
                            // however far the finger went.
                            setLastSwipePoint(point)
                        }
                        MotionEvent.ACTION_UP -> {
                            onAfterTouch()
                        }
                    }
                    return true
                }
            }
        }
        return false
    }

    abstract fun onClick()

    abstract fun onDoubleClickForward()

    abstract fun onDoubleClickBackward()

    abstract fun onPlayPause()

    /**
     * Both receive one step per qualifying move: true or +1 when the finger moved up, false or -1
     * when it moved down.
     */
    abstract fun adjustVolume(isRaise: Boolean)

    abstract fun adjustBrightness(brightnessStep: Int)

    abstract fun onZoom(scaleFactor: Float)

    /**
     * onBeforeTouch runs on each ACTION_DOWN that reaches swipe tracking, and onAfterTouch on each
     * ACTION_UP.
     */
    abstract fun onBeforeTouch()
    abstract fun onAfterTouch()

    /**
     * Receives the clamped target and the text built in performPlayerSeekOperation.
     */
    abstract fun onVideoSeek(finalTime: Float, progressText: String)


    private fun performPlayerSeekOperation(direction: Direction, diff: Float) {
        // diff is in dp, so it is measured against the width in dp. Past 60, a full-width swipe
        // is 60000 units: 36 of 360 gives 6000.
        val screenWidth = pxToDp(getScreenWidth().toFloat(), context)
        // Up to 60, a full-width swipe spans the whole duration: 180 of 360 dp with duration 50
        // gives 25.
        diffTime = if(duration<=60) diff*duration/screenWidth else diff*60000/screenWidth
        if(direction == Direction.LEFT) {
            diffTime*=-1
        }
        finalTime = currentPosition + diffTime
        if(finalTime<0) {
            finalTime = 0F
        } else if(finalTime>duration) {
            finalTime = duration.toFloat()
        }

        // Recomputed after clamping: position 59000, duration 60000 and a 6000 jump give target
        // 60000 and diffTime 1000.
        diffTime=finalTime-currentPosition

        // Shows the target, then the direction's sign and the clamped jump's size in brackets.
        val progressText = "${finalTime.toLong().getReadableDuration()} [${if(direction == Direction.LEFT) "-" else "+"}${abs(diffTime.toLong()).getReadableDuration()}]"

        onVideoSeek(finalTime, progressText)




    }

    /**
     * Width in pixels from the activity's default display; a context that is not an
     * AppCompatActivity throws ClassCastException.
     */
    private fun getScreenWidth(): Int {
        val displayMetrics = DisplayMetrics()
        (context as AppCompatActivity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    private fun getBackwardHalf():Int {
        return 2*getScreenWidth()/5
    }

    private fun getPlayPauseHalf():Int {
        return getBackwardHalf()+getScreenWidth()/5
    }

    private fun getForwardHalf():Int {
        return getBackwardHalf()+getPlayPauseHalf()+2*getScreenWidth()/5
    }

}
