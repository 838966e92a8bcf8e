/*
 * Applies pinch, drag and double-tap zoom to its first child by setting that child's scale and
 * translation, with the pivot fixed at the top-left corner. dispatchTouchEvent feeds every event
 * to both gesture detectors, then either passes it through or consumes it and tracks one-finger
 * pans itself. zoomTo and the pan code update tx, ty and scale, and apply clamps them so the
 * scaled child always covers the view before writing them to the child.
 */
package ai.talrarix.kiosk

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout

/**
 * Wraps the kiosk content and lets the user zoom it with a pinch and pan it with a drag while zoomed,
 * like pinch-zooming an image in the gallery.
 *
 *  - Two fingers PINCH → scale the whole content about the pinch point, up to [MAX]x.
 *  - A one-finger DRAG while zoomed → pan the zoomed content within bounds. Vertical movement past the top or
 *    bottom edge is reported via [scrollContent] so the content itself can be scrolled.
 *  - A DOUBLE-TAP zooms in to 2.5x about the tap point, or back to 1x when already zoomed.
 *
 * While not zoomed, single-finger touches pass straight through to the children.
 */
class ZoomLayout(context: Context) : FrameLayout(context) {

    /** Current zoom: 1 = normal, [MAX] = most-zoomed-in. */
    var scale = 1f
        private set

    /** Called with the current [scale] each time the zoom transform is applied. */
    var onScaleChanged: ((Float) -> Unit)? = null

    /** Called when a drag while zoomed runs past the top or bottom edge (unscaled px; positive = fingers moving up). */
    var scrollContent: ((Int) -> Unit)? = null

    /**
     * Child translation in view pixels; kept within [size - size*scale, 0] so no empty edge shows.
     */
    private var tx = 0f
    private var ty = 0f

    /**
     * Stays true until the gesture ends, so a zoom that returns to 1x mid-gesture keeps consuming
     * events.
     */
    private var handling = false      // true while we're eating a multi-touch or zoomed gesture
    private var lastX = 0f
    private var lastY = 0f

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            zoomTo(scale * d.scaleFactor, d.focusX, d.focusY)
            return true
        }
    })
    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // The 1.05 margin treats an almost-unzoomed view as unzoomed, so double-tap zooms in
            // rather than resetting.
            if (scale > 1.05f) reset() else zoomTo(2.5f, e.x, e.y)
            return true
        }
    })

    /**
     * Keeps the content point under (fx, fy) fixed: e.g. scale 1, tx 0, target 2 at fx 100 gives
     * tx = 100 - 100*2 = -100.
     */
    fun zoomTo(target: Float, fx: Float = width / 2f, fy: Float = height / 2f) {
        val s = target.coerceIn(1f, MAX)
        tx = fx - (fx - tx) * (s / scale)
        ty = fy - (fy - ty) * (s / scale)
        scale = s
        apply()
    }

    fun reset() { scale = 1f; tx = 0f; ty = 0f; apply() }

    private fun apply() {
        // Without a child nothing is applied, and scale, tx and ty keep their unclamped values.
        val child = getChildAt(0) ?: return
        // At scale 2 in a 1000px-wide view tx is limited to [-1000, 0]; at scale 1 the range
        // collapses to 0.
        tx = tx.coerceIn(width - width * scale, 0f)
        ty = ty.coerceIn(height - height * scale, 0f)
        // Snaps near-1 results from pinching back to exactly 1 so the pass-through check in
        // dispatchTouchEvent sees an unzoomed view.
        if (scale <= 1.001f) { scale = 1f; tx = 0f; ty = 0f }
        child.pivotX = 0f
        child.pivotY = 0f
        child.scaleX = scale
        child.scaleY = scale
        child.translationX = tx
        child.translationY = ty
        onScaleChanged?.invoke(scale)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        scaler.onTouchEvent(ev)
        taps.onTouchEvent(ev)

        // Detectors above always see the event first, so a pinch is recognised even while children
        // still receive the touches.
        val intercept = scale > 1f || ev.pointerCount > 1 || scaler.isInProgress || handling
        if (!intercept) return super.dispatchTouchEvent(ev)   // single-finger: normal tap/scroll of the children

        // Multi-touch or zoomed: consume so children don't also act on the gesture.
        if (!handling) {
            handling = true
            // Cancel children's in-progress single-touch (e.g. a one-finger tap already on a button), best-effort.
            val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
            super.dispatchTouchEvent(cancel)
            cancel.recycle()
            lastX = ev.x; lastY = ev.y
        }

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = ev.x; lastY = ev.y }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                // When pointer 0 lifts, tracking moves to pointer 1 so the next pan delta doesn't
                // jump.
                val keep = if (ev.actionMasked == MotionEvent.ACTION_POINTER_UP && ev.actionIndex == 0) 1 else 0
                lastX = ev.getX(keep.coerceAtMost(ev.pointerCount - 1))
                lastY = ev.getY(keep.coerceAtMost(ev.pointerCount - 1))
            }
            MotionEvent.ACTION_MOVE -> {
                if (!scaler.isInProgress && ev.pointerCount == 1 && scale > 1f) {
                    // One-finger drag while zoomed → pan, but keep within bounds; vertical overflow scrolls the content.
                    val dx = ev.x - lastX
                    val dy = ev.y - lastY
                    lastX = ev.x; lastY = ev.y
                    // Horizontal movement is left unclamped here; apply clamps tx.
                    tx += dx
                    val want = ty + dy
                    ty = want.coerceIn(height - height * scale, 0f)
                    // Example: scale 2, ty already 0, finger moves down 40: want 40, ty 0,
                    // overflow 40, so scrollContent gets -20 unscaled px.
                    val overflow = want - ty
                    if (overflow != 0f) scrollContent?.invoke((-overflow / scale).toInt())
                    apply()
                }
            }
            // Clearing handling lets the next gesture pass through when the view is back at 1x.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> handling = false
        }
        return true
    }

    companion object {
        const val MAX = 5f   // most-zoomed-in, ×5
    }
}
