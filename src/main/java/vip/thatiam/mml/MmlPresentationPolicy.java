/*
 * Pure calculations, with no state, that decide whether a drag adjusts brightness, what brightness
 * a horizontal drag yields, and whether the calendar shows a day list rather than a grid.
 */
package vip.thatiam.mml;

/** Pure presentation decisions shared by UI surfaces. */
public final class MmlPresentationPolicy {
  private static final float HORIZONTAL_GESTURE_AXIS_RATIO = 1.5f;
  private static final float FULL_BRIGHTNESS_SWIPE_SCREEN_FRACTION = 0.7f;
  private static final float ACCESSIBLE_CALENDAR_LIST_SCALE = 1.5f;
  private static final float NARROW_CALENDAR_LIST_SCALE = 1.3f;

  private MmlPresentationPolicy() {
  }

  /**
   * A brightness drag must be decisively horizontal. Vertical movement and a
   * short incidental swipe do not count as a brightness gesture.
   */
  public static boolean isHorizontalBrightnessGesture(
      float deltaX, float deltaY, float minimumDistancePx) {
    if (minimumDistancePx < 0f) {
      throw new IllegalArgumentException("minimumDistance must not be negative");
    }
    float x = Math.abs(deltaX);
    float y = Math.abs(deltaY);
    // Example with a 24 px minimum: dx 30, dy 15 qualifies (30 ≥ 22.5), but dx 30, dy 25 does not
    // (30 < 37.5); zero dx never qualifies, even with a zero minimum.
    return x > 0f && x >= minimumDistancePx
        && x >= y * HORIZONTAL_GESTURE_AXIS_RATIO;
  }

  public static int brightnessPercentForHorizontalDrag(
      int startPercent, float deltaX, int widthPx) {
    if (widthPx <= 0) {
      throw new IllegalArgumentException("screenWidthPixels must be positive");
    }
    int bounded = clampBrightnessPercent(startPercent);
    // Seventy percent of the width maps to a full 100-point change, and the change is clamped to
    // ±100 before rounding.
    float useful = widthPx * FULL_BRIGHTNESS_SWIPE_SCREEN_FRACTION;
    int delta = Math.round(Math.max(-100f, Math.min(100f, deltaX * 100f / useful)));
    // Example: width 1000, start 40, dx 350 gives 350 × 100 / 700 = 50, so 90. The result is
    // always 1 to 100, so a drag never reaches zero.
    return clampBrightnessPercent(bounded + delta);
  }

  private static int clampBrightnessPercent(int value) {
    return Math.max(1, Math.min(100, value));
  }

  /** Accessibility font scales and compact widths get a list instead of a grid. */
  public static boolean useCalendarDayList(float fontScale, int widthDp) {
    // Example: scale 1.3 at 360 dp gives a list, at 361 dp a grid; scale 1.5 gives a list at any
    // width.
    return fontScale >= ACCESSIBLE_CALENDAR_LIST_SCALE
        || widthDp < 320
        || (fontScale >= NARROW_CALENDAR_LIST_SCALE && widthDp <= 360);
  }
}
