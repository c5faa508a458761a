/*
 * Detects a single-finger horizontal drag and reports it through Action, while vertical scrolls,
 * taps and touches that begin on the protected editor reach the children. onInterceptTouchEvent
 * watches events bound for children and takes over the stream once classify sees horizontal
 * movement. onTouchEvent then calls begin once, move with the offset from the down point, and end
 * when the gesture stops. Every exit goes through finish, which calls end only if begin ran. The
 * flags are shared by both touch paths.
 */
package vip.thatiam.mml;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

final class HorizontalDragFrame extends FrameLayout {
    interface Action {
        void begin();

        void move(float distance, int width);

        void end(boolean openEditor);
    }

    private final Action action;
    private final View protectedEditor;
    private final int touchSlop;
    private final Rect editorBounds = new Rect();
    /**
     * tracking means the gesture may still become a drag, horizontal means it has, and owned means
     * this frame has taken it from the children.
     */
    private boolean tracking;
    private boolean horizontal;
    private boolean owned;
    private boolean actionStarted;
    private float downX;
    private float downY;

    HorizontalDragFrame(Context context, Action action, View protectedEditor) {
        super(context);
        this.action = action;
        this.protectedEditor = protectedEditor;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // This local shadows the action field; the callback is reached through this.action.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            beginTracking(event);
            return false;
        }
        // Cancel, a second pointer or any multi-pointer event ends the gesture without committing,
        // so multi-touch never drives the action.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1) {
            finish(false);
            return false;
        }
        if (!tracking) {
            return false;
        }
        classify(event);
        if (horizontal) {
            owned = true;
            // Returning true makes the framework cancel the child's gesture and deliver the
            // remaining events to onTouchEvent.
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            finish(false);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            beginTracking(event);
            // The down is claimed only while tracking, so a touch inside the editor or with
            // several pointers is left for others.
            return tracking;
        }
        // Starting from owned keeps consuming events after ownership, even when this event
        // abandons the gesture.
        boolean consume = owned;
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1) {
            finish(false);
            return consume;
        }
        if (!tracking || (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)) {
            return consume;
        }
        classify(event);
        if (horizontal) {
            owned = true;
            consume = true;
            if (this.action != null) {
                if (!actionStarted) {
                    this.action.begin();
                    actionStarted = true;
                }
                // The distance is signed: a finger 30 px left of its down point gives -30.
                this.action.move(event.getX() - downX, getWidth());
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            // Only a lift that ends a horizontal drag commits.
            finish(horizontal);
            if (!consume) {
                // A lift this frame did not consume is reported as a click on the frame.
                performClick();
            }
        }
        return consume;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A child asking to keep events before this frame owns them stops tracking, so nested
        // scrollers win; once owned, tracking is kept.
        if (disallowIntercept && !owned) {
            tracking = false;
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching mid-drag still calls end(false), so the Action is not left started.
        finish(false);
        super.onDetachedFromWindow();
    }

    private void beginTracking(MotionEvent event) {
        // Any earlier gesture is closed first, ending a started action without commit.
        finish(false);
        downX = event.getX();
        downY = event.getY();
        // Screen coordinates are compared with the editor's global visible rectangle; a down
        // inside it is never tracked.
        boolean startsInsideEditor = protectedEditor != null
                && protectedEditor.getGlobalVisibleRect(editorBounds)
                && editorBounds.contains((int) event.getRawX(), (int) event.getRawY());
        tracking = event.getPointerCount() == 1 && !startsInsideEditor;
    }

    private void classify(MotionEvent event) {
        if (!tracking || horizontal) {
            return;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        // Once horizontal, the result holds until finish; a vertical move of at least the slop
        // that is not judged horizontal gives up tracking for this gesture.
        if (MmlPresentationPolicy.isHorizontalBrightnessGesture(dx, dy, touchSlop)) {
            horizontal = true;
        } else if (Math.abs(dy) >= touchSlop) {
            tracking = false;
        }
    }

    private void finish(boolean commit) {
        // The started flag is captured and cleared before end is called, so end runs at most once
        // per begun gesture.
        boolean started = actionStarted;
        actionStarted = false;
        tracking = false;
        horizontal = false;
        owned = false;
        if (started) {
            action.end(commit);
        }
    }
}
