/*
 * Classifies one touch stream as a horizontal brightness drag, a vertical move or a cancelled
 * touch, and turns horizontal distance into a percent from 1 to 100. begin() must run first for
 * each touch; move() then updates state and percent, and end() or cancel() closes it.
 */
package vip.thatiam.mml;

/** Pure decision core for the full-width list's private manual-brightness gesture. */
final class BrightnessGesture {
    static final int IDLE = 0;
    static final int PENDING = 1;
    static final int HORIZONTAL = 2;
    static final int VERTICAL = 3;
    static final int CANCELLED = 4;

    private final float slop;
    private float startX, startY;
    private int width, startPercent, percent;
    private int state = IDLE;

    BrightnessGesture(float touchSlop) {
        // A non-finite or sub-pixel slop becomes 1, so classification always needs real movement.
        slop = Float.isFinite(touchSlop) ? Math.max(1f, touchSlop) : 1f;
    }

    void begin(float x, float y, int widthPixels, int currentPercent) {
        startX = x;
        startY = y;
        width = widthPixels;
        startPercent = clamp(currentPercent);
        percent = startPercent;
        // Zero width or non-finite coordinates cancel at once, since percentForDrag could not
        // scale the drag.
        state = width > 0 && Float.isFinite(x) && Float.isFinite(y)
                ? PENDING : CANCELLED;
    }

    int move(float x, float y) {
        if (state == IDLE || state == VERTICAL || state == CANCELLED) {
            return state;
        }
        if (!Float.isFinite(x) || !Float.isFinite(y)) {
            cancel();
            return state;
        }
        float rawDeltaX = x - startX;
        float rawDeltaY = y - startY;
        if (!Float.isFinite(rawDeltaX) || !Float.isFinite(rawDeltaY)) {
            cancel();
            return state;
        }
        float deltaX = Math.abs(rawDeltaX);
        float deltaY = Math.abs(rawDeltaY);
        if (state == PENDING) {
            // Horizontal must pass slop and beat vertical distance by 1.5 times; a move that
            // passes slop without that becomes VERTICAL and stays so for the rest of the touch.
            if (deltaX > slop && deltaX > 1.5f * deltaY) {
                state = HORIZONTAL;
            } else if (deltaY > slop) {
                state = VERTICAL;
            }
        }
        if (state == HORIZONTAL) {
            percent = percentForDrag(startPercent, rawDeltaX, width);
        }
        return state;
    }

    int state() {
        return state;
    }

    int percent() {
        return percent;
    }

    void cancel() {
        state = CANCELLED;
    }

    void end() {
        state = IDLE;
    }

    static int percentForDrag(int startPercent, float deltaX, int widthPixels) {
        int percent = clamp(startPercent);
        if (widthPixels <= 0 || !Float.isFinite(deltaX)) {
            return percent;
        }
        // A drag across 70% of the width spans 100 points, measured from the start value rather
        // than added step by step: width 1000 and deltaX 350 give 35000 / 700 = 50, so 30 becomes
        // 80.
        double delta = deltaX * 100d / (widthPixels * 0.70d);
        if (delta >= 100d) {
            return 100;
        }
        if (delta <= -100d) {
            return 1;
        }
        return clamp(percent + (int) Math.round(delta));
    }

    private static int clamp(int percent) {
        return Math.max(1, Math.min(100, percent));
    }
}
