package io.cloudx.sdk.internal.renderer

import android.view.MotionEvent
import android.view.View

// Calls onClick when a touch goes down and then up; the touch event itself is never consumed.
internal class OnClickOnTouchCompat(private val onClick: () -> Unit) : View.OnTouchListener {

    private var clickStarted = false

    override fun onTouch(
        v: View?,
        event: MotionEvent?
    ): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                clickStarted = true
            }

            MotionEvent.ACTION_UP -> {
                // An UP with no prior DOWN fires nothing. Resetting the flag makes one press fire
                // only once.
                if (clickStarted) {
                    clickStarted = false
                    onClick.invoke()
                }
            }
        }

        // Returning false leaves the event unconsumed, so the view still handles the touch itself.
        return false
    }
}
