package io.cloudx.sdk.internal.common

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * The view counts as viewable while [isViewShown] is true and the view is attached, shown (it and
 * all its ancestors VISIBLE) and has some area on screen. The on-screen part is re-checked on
 * attach, detach and every layout pass of the view's window.
 */
internal class ViewabilityTrackerImpl(
    private val view: View,
    scope: CoroutineScope,
    isViewShown: StateFlow<Boolean>,
) : ViewabilityTracker {

    private val isOnScreen = MutableStateFlow(computeOnScreen())

    override val isViewable: StateFlow<Boolean> = combine(isViewShown, isOnScreen) { shown, onScreen ->
        shown && onScreen
    }.stateIn(scope, SharingStarted.Eagerly, isViewShown.value && isOnScreen.value)

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { update() }

    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            v.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            update()
        }

        override fun onViewDetachedFromWindow(v: View) {
            v.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            update()
        }
    }

    init {
        view.addOnAttachStateChangeListener(attachListener)
        if (view.isAttachedToWindow) view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    private fun update() {
        isOnScreen.value = computeOnScreen()
    }

    private fun computeOnScreen(): Boolean =
        view.isAttachedToWindow && view.isShown && view.getGlobalVisibleRect(Rect())

    override fun destroy() {
        view.removeOnAttachStateChangeListener(attachListener)
        view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        isOnScreen.value = false
    }
}
