/*
 * Wraps a ListView so that a one-finger horizontal drag adjusts brightness through Listener while
 * other motion still reaches the list. dispatchTouchEvent feeds each event to BrightnessGesture;
 * once the drag turns horizontal the list is sent a cancel, the parent is told not to intercept,
 * and the listener gets started, changed and finished calls. The flags claimed, suppress and
 * bypass hold across events of one touch and are reset on the next ACTION_DOWN.
 */
package vip.thatiam.mml;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;

/** A full-width list that privately gives horizontal motion to manual brightness. */
final class BrightnessListView extends ListView {
    interface Listener {
        int currentPercent();
        void started();
        void changed(int percent);
        void finished(int percent);
    }

    private final BrightnessGesture gesture;
    private final Listener listener;
    private int pointerId = -1;
    private boolean claimed;
    private boolean bypass;
    /**
     * suppress swallows the rest of an abandoned touch, until its ACTION_UP or the next
     * ACTION_DOWN.
     */
    private boolean suppress;
    private int lastPercent;
    private long downTime;

    BrightnessListView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        gesture = new BrightnessGesture(ViewConfiguration.get(context).getScaledTouchSlop());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Closes any gesture a lost ACTION_UP left open, so the listener still gets finished
            // before a new touch starts.
            finishGesture();
            suppress = false;
            downTime = event.getDownTime();
            AccessibilityManager manager = getContext().getSystemService(
                    AccessibilityManager.class);
            // With no listener, or with touch exploration on, every event of this touch goes
            // straight to the list.
            bypass = listener == null
                    || manager != null && manager.isTouchExplorationEnabled();
            if (!bypass) {
                pointerId = event.getPointerId(0);
                gesture.begin(event.getX(0), event.getY(0), getWidth(),
                        listener.currentPercent());
                lastPercent = gesture.percent();
            }
        }
        if (bypass) {
            return super.dispatchTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            // The list only needs this cancel if it still owns the touch; after a claim or
            // suppression it has already had one.
            if (!claimed && !suppress) {
                super.dispatchTouchEvent(event);
            }
            finishGesture();
            suppress = false;
            return true;
        }
        // A second finger abandons the gesture and the list's touch together; later events are
        // swallowed until ACTION_UP.
        if (action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() > 1) {
            if (!suppress && !claimed) {
                cancelNativeTouch(event);
            }
            finishGesture();
            gesture.cancel();
            suppress = true;
            return true;
        }
        if (suppress) {
            if (action == MotionEvent.ACTION_UP) {
                suppress = false;
                gesture.end();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            int index = event.findPointerIndex(pointerId);
            if (index < 0) {
                if (!claimed) {
                    cancelNativeTouch(event);
                }
                finishGesture();
                gesture.cancel();
                // On ACTION_UP nothing is left to swallow, so suppress stays set only when more
                // events of this touch may follow.
                suppress = action != MotionEvent.ACTION_UP;
                return true;
            }
            int state = gesture.move(event.getX(index), event.getY(index));
            if (state == BrightnessGesture.HORIZONTAL) {
                if (!claimed) {
                    // The list receives ACTION_CANCEL once, before the claim, so it stops handling
                    // this finger.
                    cancelNativeTouch(event);
                    claimed = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    listener.started();
                }
                int percent = gesture.percent();
                // changed fires only when the rounded percent differs, so small moves within one
                // step send nothing.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    listener.changed(percent);
                }
                if (action == MotionEvent.ACTION_UP) {
                    finishGesture();
                }
                return true;
            }
            if (state == BrightnessGesture.CANCELLED) {
                cancelNativeTouch(event);
                finishGesture();
                suppress = action != MotionEvent.ACTION_UP;
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                gesture.end();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Ends any touch from outside dispatch, as on focus loss or detach; the list gets a bare
     * cancel, and the listener gets finished only if a drag was claimed.
     */
    void cancelBrightnessGesture() {
        long now = SystemClock.uptimeMillis();
        long start = downTime > 0 ? downTime : now;
        MotionEvent cancel = MotionEvent.obtain(start, now,
                MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        finishGesture();
        gesture.cancel();
        suppress = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (!hasWindowFocus) {
            cancelBrightnessGesture();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelBrightnessGesture();
        super.onDetachedFromWindow();
    }

    private void cancelNativeTouch(MotionEvent source) {
        MotionEvent cancel = MotionEvent.obtain(source);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private void finishGesture() {
        boolean wasClaimed = claimed;
        claimed = false;
        gesture.end();
        pointerId = -1;
        if (wasClaimed) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
            // finished reports the last percent sent through changed, and only for a claimed drag.
            listener.finished(lastPercent);
        }
    }
}
