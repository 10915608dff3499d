/*
 * Wraps a vertical seek bar so that setProgress animates to the new value over 150 ms and the
 * caller's change listener hears only the final value. The bar registers itself as the underlying
 * listener and keeps the caller's listener. Each animation frame sets a flag that
 * onProgressChanged checks before it forwards the change. Touch start and stop are forwarded as
 * they arrive.
 */
package com.alnoren.primebrowser.views

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.SeekBar
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar

class SmoothSeekBar : VerticalSeekBar, SeekBar.OnSeekBarChangeListener {

    /**
     * Caller's listener. Its progress callbacks are gated by needCallListener.
     */
    private var onSeekBarChangeListener: SeekBar.OnSeekBarChangeListener? = null
    private var animator: ValueAnimator? = null
    /**
     * True when the next progress change should reach the caller's listener.
     */
    private  var needCallListener: Boolean = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    override fun setOnSeekBarChangeListener(onSeekBarChangeListener: SeekBar.OnSeekBarChangeListener) {
        this.onSeekBarChangeListener = onSeekBarChangeListener
        // Registering this class with the base bar lets onProgressChanged filter the updates.
        super.setOnSeekBarChangeListener(this)
    }

    override fun setProgress(progress: Int) {
        val currentValue = getProgress()
        // A running animation is cancelled and its listeners removed so its frames stop calling
        // setProgress. The flag is reset in case the animation stopped on an intermediate value.
        if (animator != null) {
            animator?.cancel()
            animator?.removeAllUpdateListeners()
            animator?.removeAllListeners()
            animator = null
            needCallListener = true
        }

        // Animate from the current progress to the requested one
        animator = ValueAnimator.ofInt(currentValue, progress)
        animator?.duration = 150
        animator?.interpolator = AccelerateDecelerateInterpolator()
        animator?.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            // Example: animating from 0 to 50, frames at 12 and 30 are hidden from the listener
            // and only the frame at 50 passes.
            needCallListener = value == progress
            super@SmoothSeekBar.setProgress(value)
        }
        animator?.start()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        onSeekBarChangeListener?.onStartTrackingTouch(seekBar)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        onSeekBarChangeListener?.onStopTrackingTouch(seekBar)
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (needCallListener) {
            onSeekBarChangeListener?.onProgressChanged(seekBar, progress, fromUser)
        }
    }
}
