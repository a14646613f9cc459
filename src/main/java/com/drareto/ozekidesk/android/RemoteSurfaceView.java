/*
 * Draws the latest remote frame scaled to fit the view, with a local zoom and pan on top, and
 * turns touch gestures into normalized mouse events for an InputListener. onDraw recomputes
 * displayRect on each draw, and normalize maps touch coordinates through that rect, so event
 * positions follow whatever was last drawn. In mouse mode a stationary tap becomes a left click, a
 * held press becomes a left-button hold through a delayed runnable, a quick two-finger tap becomes
 * a right click, and two-finger motion becomes wheel scrolling. In navigate mode one-finger drags
 * and two-finger pinches only pan and zoom the local view. The leftSent flag records a left button
 * held on the remote; the up, cancel, pointer-down, mode-change and detach paths send its release
 * before clearing gesture state.
 */
package com.drareto.ozekidesk.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

public final class RemoteSurfaceView extends View {
    /** kind: 0 move, 1 button down, 2 button up, 3 wheel; x/y are normalized to the frame (0..1). */
    public interface InputListener {
        /**
         * Button values used here are 0 for none, 1 for left and 2 for right; for kind 3 the
         * button selects the axis (0 vertical, 2 horizontal) and data carries the wheel delta,
         * clamped to plus or minus 600.
         */
        void onMouse(int kind, double x, double y, int button, int data);
    }
    public interface ZoomListener { void onZoomChanged(float zoom); }

    /**
     * A touch that stays within the slop this long in mouse mode becomes a held left button
     * instead of a click.
     */
    private static final long LONG_PRESS_MS = 550;
    /**
     * Scaled by display density at use, so on a density 2.0 screen the tolerance is 16 pixels.
     */
    private static final float TAP_SLOP_DP = 8;
    // local view-zoom limits
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 6f;
    /**
     * A two-finger gesture counts as a right-click only if the first finger lifts within this many
     * milliseconds of the second going down.
     */
    private static final long TWO_FINGER_TAP_MS = 400;

    /**
     * Bitmap filtering smooths the frame when it is scaled into displayRect.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * On-screen rectangle of the frame as of the last onDraw; the ACTION_DOWN hit test and
     * normalize both read it, so it trails any zoom or pan change until the next draw.
     */
    private final RectF displayRect = new RectF();
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the long-press that postDelayed
     * armed.
     */
    private final Runnable longPressRunnable = this::fireLongPress;

    /**
     * The view owns this bitmap: it is recycled when replaced or cleared, so callers must not
     * reuse a bitmap after handing over a new one.
     */
    private Bitmap frame;
    private InputListener inputListener;
    private ZoomListener zoomListener;
    private boolean mouseMode;
    /**
     * Multiplier over the fit scale, kept between MIN_ZOOM and MAX_ZOOM by applyZoom.
     */
    private float zoom = 1f;
    private float panX, panY;            // extra pan on top of the centered rect

    private boolean tracking;            // a primary pointer is down
    private boolean leftSent;            // left button is held (drag in progress)
    private boolean moved;               // pointer moved beyond tap slop (suppresses combo sends)
    private float downViewX, downViewY;  // view coords of primary pointer down
    private long downAtMs;               // ms timestamp of primary pointer down
    private float lastViewX, lastViewY;  // view coords of last primary position
    private boolean dragging;
    private boolean pinching;            // two-finger pinch-zoom in progress
    private boolean twoFinger;           // a two-finger gesture is active (suppress single-finger)
    private float lastTwoFingerX;        // two-finger centroid for mouse scroll
    private float lastTwoFingerY;        // two-finger centroid for mouse scroll
    private float lastSpan;              // two-finger distance for pinch ratio
    private float lastFocusX, lastFocusY; // two-finger centroid for pan

    private float twoFingerDownX;        // centroid at two-finger start (tap vs. scroll discrimination)
    private float twoFingerDownY;
    private long twoFingerDownAtMs;      // ms timestamp of two-finger down (tap duration window)
    private boolean twoFingerTapCandidate; // true until a pointer moves beyond slop or lifts

    public RemoteSurfaceView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setFocusableInTouchMode(true);
        paint.setColor(Color.WHITE);
    }

    // Inflatable constructor.
    public RemoteSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setInputListener(InputListener l) { this.inputListener = l; }
    public void setZoomListener(ZoomListener l) { this.zoomListener = l; }

    public boolean isMouseMode() { return mouseMode; }

    public void setMouseMode(boolean mouseMode) {
        // Returning early on a repeated value avoids releasing buttons and resetting a gesture in
        // progress.
        if (this.mouseMode == mouseMode) return;
        this.mouseMode = mouseMode;
        // Cancels a pending long-press so it cannot fire a left-button hold after the mode has
        // changed.
        removeCallbacks(longPressRunnable);
        // once the mode toggles, a held left button must be released immediately so the remote
        // input state is never left in mouse-down limbo
        releaseHeldButtons();
        resetGesture();
        invalidate();
    }

    /** Releases a latched left button (view coords last seen) so mode changes or combos reset it. */
    public void releaseHeldButtons() {
        if (leftSent && inputListener != null) {
            // The release is sent at the last tracked finger position, as kind 2 with button 1.
            double[] n = normalize(lastViewX, lastViewY);
            inputListener.onMouse(2, n[0], n[1], 1, 0);
        }
        // Cleared even without a listener so the next gesture does not start with a button marked
        // as held.
        leftSent = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the posted long-press could still run after the view leaves the window.
        removeCallbacks(longPressRunnable);
        releaseHeldButtons();
        resetGesture();
        super.onDetachedFromWindow();
    }

    public float getZoom() { return zoom; }

    /** Sets the rendered frame; recycles the previous bitmap to bound memory. */
    public void setFrame(Bitmap bitmap) {
        Bitmap old = frame;
        frame = bitmap;
        // The identity check stops a repeated setFrame with the same bitmap from recycling the
        // bitmap now being shown.
        if (old != null && old != bitmap) old.recycle();
        invalidate();
    }

    public void clearFrame() {
        Bitmap old = frame;
        frame = null;
        if (old != null) old.recycle();
        // Resetting zoom means the next frame starts at the centered fit.
        resetZoom();
        invalidate();
    }

    public Bitmap getFrame() { return frame; }

    // ====== zoom controls ======

    public void zoomIn() { applyZoom(zoom * 1.35f, getWidth() / 2f, getHeight() / 2f); }
    /**
     * zoomIn multiplies and zoomOut divides by 1.35 about the view center; for example 1.35 zoomed
     * out gives 1.0, and applyZoom clamps to the limits.
     */
    public void zoomOut() { applyZoom(zoom / 1.35f, getWidth() / 2f, getHeight() / 2f); }
    /**
     * Unlike applyZoom this notifies the listener even when zoom is already 1.
     */
    public void resetZoom() { zoom = 1f; panX = 0f; panY = 0f; notifyZoom(); invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = frame;
        // The recycled check keeps a bitmap recycled by setFrame or clearFrame from being drawn,
        // which would throw.
        if (bitmap == null || bitmap.isRecycled()) { canvas.drawColor(Color.BLACK); return; }

        // The fit scale is the smaller ratio so the whole frame is visible; for a 1080x1920 view
        // and a 1920x1080 frame it is min(0.5625, 1.78) = 0.5625, giving 1080x607.5 at zoom 1.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float contentWidth = bitmap.getWidth() * scale * zoom;
        float contentHeight = bitmap.getHeight() * scale * zoom;
        // Clamping here keeps a pan left over from a higher zoom or a view resize from exposing
        // empty space past the content.
        clampPan(contentWidth, contentHeight);
        float left = (getWidth() - contentWidth) / 2f + panX;
        float top = (getHeight() - contentHeight) / 2f + panY;
        displayRect.set(left, top, left + contentWidth, top + contentHeight);
        canvas.drawBitmap(bitmap, null, displayRect, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Bitmap bitmap = frame;
        // Returning false lets touches fall through when there is nothing to show or nobody to
        // receive input.
        if (bitmap == null || bitmap.isRecycled() || inputListener == null) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside the drawn frame is not claimed, so the view receives no further
                // events for that gesture.
                if (!displayRect.contains(event.getX(), event.getY())) return false;
                requestFocus();
                tracking = true;
                dragging = false;
                twoFinger = false;
                pinching = false;
                leftSent = false;
                moved = false;
                twoFingerTapCandidate = false;
                downAtMs = System.currentTimeMillis();
                lastViewX = downViewX = event.getX();
                lastViewY = downViewY = event.getY();
                // With one pointer the centroids equal the touch point; lastSpan stays 0 so no
                // pinch ratio is taken until ACTION_POINTER_DOWN records a real span.
                lastTwoFingerY = averageY(event);
                lastTwoFingerX = averageX(event);
                lastSpan = 0f;
                lastFocusX = averageX(event);
                lastFocusY = averageY(event);
                if (mouseMode) {
                    // Park the remote cursor at the touch position and arm the long-press (left-button hold)
                    double[] n = normalize(downViewX, downViewY);
                    inputListener.onMouse(0, n[0], n[1], 0, 0);
                    postDelayed(longPressRunnable, LONG_PRESS_MS);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Two-finger gesture: never a synthetic left-click (that stays a deliberate one-finger tap/drag).
                if (event.getPointerCount() >= 2) {
                    tracking = true;
                    twoFinger = true;
                    pinching = false;
                    dragging = false;
                    removeCallbacks(longPressRunnable);
                    // a two-finger pinch aborts any single-finger drag in progress: release the held button
                    // without forwarding a synthetic left-click
                    if (leftSent && inputListener != null) {
                        double[] n = normalize(lastViewX, lastViewY);
                        inputListener.onMouse(2, n[0], n[1], 1, 0);
                        leftSent = false;
                    }
                    // Fresh baselines for span and centroid make the first two-finger move measure
                    // from this moment, not from the single-finger down.
                    lastSpan = span(event);
                    lastFocusX = averageX(event);
                    lastFocusY = averageY(event);
                    lastTwoFingerX = lastFocusX;
                    lastTwoFingerY = lastFocusY;
                    twoFingerDownX = lastFocusX;
                    twoFingerDownY = lastFocusY;
                    twoFingerDownAtMs = System.currentTimeMillis();
                    // tap candidate only in mouse mode (in navigate mode a lifting two-finger pinch must never click the remote UI)
                    twoFingerTapCandidate = mouseMode;
                    return true;
                }
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE: {
                // After a two-finger gesture ends, tracking is false, so moves of the remaining
                // finger are ignored until a new ACTION_DOWN.
                if (!tracking) return false;
                if (twoFinger && event.getPointerCount() >= 2) {
                    handleTwoFinger(event, bitmap);
                    return true;
                }
                if (mouseMode) {
                    handleMouseMove(event);
                } else {
                    handleViewPan(event);
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // a lifted pointer ends the two-finger gesture; remaining finger(s) are ignored (no left-click)
                // a quick, stationary two-finger tap in mouse mode is a right-click
                if (twoFinger) {
                    // The candidate flag is cleared by centroid drift beyond slop or by any
                    // emitted scroll; the right-click is sent at the centroid of all pointers in
                    // the event, including the one lifting.
                    if (mouseMode && twoFingerTapCandidate
                            && (System.currentTimeMillis() - twoFingerDownAtMs) <= TWO_FINGER_TAP_MS) {
                        double[] n = normalize(averageX(event), averageY(event));
                        inputListener.onMouse(0, n[0], n[1], 0, 0);
                        inputListener.onMouse(1, n[0], n[1], 2, 0);
                        inputListener.onMouse(2, n[0], n[1], 2, 0);
                    }
                    // collapse the gesture so tracking stops
                    tracking = false;
                    twoFinger = false;
                    pinching = false;
                    dragging = false;
                    twoFingerTapCandidate = false;
                    return true;
                }
                // A pointer lifting outside a two-finger gesture is consumed without sending
                // anything.
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressRunnable);
                // Tracking is already false after a two-finger gesture, so lifting its last finger
                // sends no click.
                if (tracking && !twoFinger && mouseMode) {
                    double[] n = normalize(event.getX(), event.getY());
                    if (leftSent) {
                        // a left-drag/hold was active — release the button at the lift point
                        inputListener.onMouse(2, n[0], n[1], 1, 0);
                    } else if (!moved) {
                        // short stationary tap = left-click; a finger that moved (but wasn't a sustained hold) is not a click
                        inputListener.onMouse(0, n[0], n[1], 0, 0);
                        inputListener.onMouse(1, n[0], n[1], 1, 0);
                        inputListener.onMouse(2, n[0], n[1], 1, 0);
                        // Reports the tap as a view click for accessibility.
                        performClick();
                    }
                }
                resetGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressRunnable);
                if (tracking && leftSent && !twoFinger && inputListener != null) {
                    // release a latched button so the remote never sees a stuck mouse-down
                    double[] n = normalize(lastViewX, lastViewY);
                    inputListener.onMouse(2, n[0], n[1], 1, 0);
                }
                resetGesture();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        // Always reports the click as handled, whatever the superclass returns.
        super.performClick();
        return true;
    }

    private void handleMouseMove(MotionEvent event) {
        float vx = event.getX(), vy = event.getY();
        // Slop is measured from the down point, and once exceeded, moved stays set for the rest of
        // the gesture.
        if (!moved) {
            float slop = TAP_SLOP_DP * getResources().getDisplayMetrics().density;
            float dx = vx - downViewX, dy = vy - downViewY;
            // For example with density 2.75 the slop is 22 px, so a move of (15, 17) px, about
            // 22.7 px, counts as moved.
            if (Math.sqrt(dx * dx + dy * dy) > slop) {
                moved = true;
                // Moving past slop before the long-press fires cancels it; if it already fired,
                // leftSent stays true and these moves become a left-button drag.
                removeCallbacks(longPressRunnable);
            }
        }
        // normalize clamps, so dragging beyond the frame pins the remote cursor to the nearest
        // edge.
        double[] n = normalize(vx, vy);
        // single-touch drag moves the remote cursor to the touch position
        inputListener.onMouse(0, n[0], n[1], 0, 0);
        lastViewX = vx;
        lastViewY = vy;
    }

    private void handleViewPan(MotionEvent event) {
        // Navigate mode: a drag pans the local view while zoomed; no mouse events are sent.
        float vx = event.getX(), vy = event.getY();
        // Zoom barely above 1 is treated as unzoomed, and panning is skipped there.
        if (zoom > 1.01f) {
            panX += vx - lastViewX;
            panY += vy - lastViewY;
            Bitmap bitmap = frame;
            if (bitmap != null) {
                float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
                clampPan(bitmap.getWidth() * scale * zoom, bitmap.getHeight() * scale * zoom);
            }
            invalidate();
        }
        // The last position is updated even when not panning so a later pan does not jump by the
        // accumulated distance.
        lastViewX = vx;
        lastViewY = vy;
    }

    private void handleTwoFinger(MotionEvent event, Bitmap bitmap) {
        float focusX = averageX(event), focusY = averageY(event);
        float span = span(event);
        float slop = TAP_SLOP_DP * getResources().getDisplayMetrics().density;
        float fdx = focusX - twoFingerDownX, fdy = focusY - twoFingerDownY;
        // Centroid drift beyond slop from where the second finger went down ends the chance of a
        // right-click.
        if (twoFingerTapCandidate && Math.sqrt(fdx * fdx + fdy * fdy) > slop) {
            // a real pan/scroll is underway; do not fire a right-click on lift
            twoFingerTapCandidate = false;
        }

        if (!mouseMode) {
            // Navigate mode: pinch scales the local view; only pan the view while zoomed.
            // no button events in navigate mode — preserves the remote UI and avoids false right-clicks.
            if (lastSpan > 0) {
                float ratio = span / lastSpan;
                // Changes of 1.2% or less are treated as jitter; a span going from 300 to 305 px
                // gives 1.0167 and zooms by that factor about the centroid.
                if (Math.abs(ratio - 1f) > 0.012f) {
                    float next = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * ratio));
                    // At a zoom limit next equals zoom, so no zoom is applied and pinching is not
                    // set.
                    if (next != zoom) {
                        applyZoom(next, focusX, focusY);
                        pinching = true;
                    }
                } else {
                    // A near-constant span switches the gesture from pinching to panning.
                    pinching = false;
                }
            }
            // Updated every move so each ratio is relative to the previous event rather than the
            // gesture start.
            lastSpan = span;
            // While pinching, applyZoom already positions the content under the fingers, so the
            // centroid is only tracked to avoid a jump once panning resumes.
            if (pinching) {
                lastFocusX = focusX;
                lastFocusY = focusY;
                return;
            }
            if (zoom > 1.01f) {
                panX += focusX - lastFocusX;
                panY += focusY - lastFocusY;
                float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
                clampPan(bitmap.getWidth() * scale * zoom, bitmap.getHeight() * scale * zoom);
                invalidate();
            }
            lastFocusX = focusX;
            lastFocusY = focusY;
            return;
        }

        // Mouse mode: two-finger motion becomes a wheel scroll along the dominant axis
        // (vertical or horizontal), measured from the centroid of the last emitted scroll.
        float dx = focusX - lastTwoFingerX;
        float dy = focusY - lastTwoFingerY;
        double[] n = normalize(focusX, focusY);
        if (Math.abs(dy) >= Math.abs(dx)) {
            if (Math.abs(dy) >= 3f) {
                // Fingers moving down 40 px give dy 40 and a wheel of -120; moving up gives a
                // positive value.
                int wheel = (int) Math.max(-600.0, Math.min(600.0, -dy * 3.0));
                inputListener.onMouse(3, n[0], n[1], 0, wheel);
                lastTwoFingerX = focusX;
                lastTwoFingerY = focusY;
                twoFingerTapCandidate = false;
            }
        } else {
            if (Math.abs(dx) >= 3f) {
                int wheel = (int) Math.max(-600.0, Math.min(600.0, dx * 3.0));
                // Rightward motion gives a positive horizontal wheel, sent with button 2 to mark
                // the horizontal axis.
                inputListener.onMouse(3, n[0], n[1], 2, wheel);
                lastTwoFingerX = focusX;
                lastTwoFingerY = focusY;
                twoFingerTapCandidate = false;
            }
        }
    }

    private void fireLongPress() {
        // The state is re-checked because the runnable can run after the gesture has moved, ended
        // or switched to two fingers.
        if (!mouseMode || !tracking || twoFinger || leftSent || moved) return;
        // The press lands at the down point, which is within slop of the finger since moved is
        // still false.
        double[] n = normalize(downViewX, downViewY);
        inputListener.onMouse(0, n[0], n[1], 0, 0);
        inputListener.onMouse(1, n[0], n[1], 1, 0);
        leftSent = true; // a pressed button is now in flight; UP/CANCEL/onDetach must release it
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    // ====== zoom ======

    /** Scales the local view about the anchor view coordinate (no remote movement). */
    private void applyZoom(float target, float anchorX, float anchorY) {
        Bitmap bitmap = frame;
        if (bitmap == null) return;
        float next = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, target));
        // Changes under 0.001 are ignored, and the listener is not notified for them.
        if (Math.abs(next - zoom) < 0.001f) return;

        // content rect at the current zoom (fit + zoom + pan), then keep the anchor's content
        // fraction fixed so pinch locates the remote point under the fingers.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float oldW = bitmap.getWidth() * scale * zoom;
        float oldH = bitmap.getHeight() * scale * zoom;
        float oldLeft = (getWidth() - oldW) / 2f + panX;
        float oldTop = (getHeight() - oldH) / 2f + panY;
        // Fraction of the content width under the anchor; for a 1000 px wide view with content
        // 1000 wide at left 0, an anchor at 250 gives 0.25.
        float fx = oldW <= 0 ? 0.5f : (anchorX - oldLeft) / oldW;
        float fy = oldH <= 0 ? 0.5f : (anchorY - oldTop) / oldH;
        // An anchor outside the content is treated as the nearest edge.
        fx = Math.max(0f, Math.min(1f, fx));
        fy = Math.max(0f, Math.min(1f, fy));

        zoom = next;
        float newW = bitmap.getWidth() * scale * zoom;
        float newH = bitmap.getHeight() * scale * zoom;
        float newLeft = anchorX - fx * newW;
        float newTop = anchorY - fy * newH;
        // Continuing the example, zooming 1 to 2 gives newW 2000 and newLeft 250 - 500 = -250, so
        // panX = -250 + 500 = 250, which onDraw turns back into left -250.
        panX = newLeft - (getWidth() - newW) / 2f;
        panY = newTop - (getHeight() - newH) / 2f;
        // Clamping can move the anchored point when zooming near an edge.
        clampPan(newW, newH);
        notifyZoom();
        invalidate();
    }

    private void clampPan(float contentW, float contentH) {
        // Pan is limited to half the overflow on each axis, and forced to 0 where the content is
        // no larger than the view; content 2000 wide in a 1000 px view allows plus or minus 500.
        float maxX = Math.max(0f, (contentW - getWidth()) / 2f);
        float maxY = Math.max(0f, (contentH - getHeight()) / 2f);
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
    }

    private void notifyZoom() {
        if (zoomListener != null) zoomListener.onZoomChanged(zoom);
    }

    /**
     * Sends no mouse events and leaves zoom and pan alone; callers release a held button before
     * calling this.
     */
    private void resetGesture() {
        tracking = false;
        dragging = false;
        twoFinger = false;
        pinching = false;
        leftSent = false;
        moved = false;
        twoFingerTapCandidate = false;
    }

    private double[] normalize(float vx, float vy) {
        // An empty rect, as before the first draw, maps every point to (0, 0).
        if (displayRect.width() <= 0 || displayRect.height() <= 0) return new double[]{0, 0};
        double x = (vx - displayRect.left) / displayRect.width();
        // For a rect with left 100 and width 800, a touch at x 500 gives 0.5; results are clamped
        // to 0..1.
        double y = (vy - displayRect.top) / displayRect.height();
        return new double[]{Math.max(0, Math.min(1, x)), Math.max(0, Math.min(1, y))};
    }

    private static float span(MotionEvent event) {
        // Only the first two pointers count, and fewer than two give 0.
        if (event.getPointerCount() < 2) return 0f;
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float averageY(MotionEvent event) {
        float sum = 0f;
        for (int i = 0; i < event.getPointerCount(); i++) sum += event.getY(i);
        // The divisor is at least 1, so an event with no pointers gives 0 instead of dividing by
        // zero.
        return sum / Math.max(1, event.getPointerCount());
    }

    private static float averageX(MotionEvent event) {
        float sum = 0f;
        for (int i = 0; i < event.getPointerCount(); i++) sum += event.getX(i);
        return sum / Math.max(1, event.getPointerCount());
    }
}
