/*
 * Decides whether the future-entry notification should be rebuilt, and how it behaves on tap.
 */
package vip.thatiam.mml;

/** Pure rules for the future-entry notification. */
public final class FutureNotificationPolicy {

  private FutureNotificationPolicy() {}

  public static boolean shouldRefresh(
      FutureEntryRefreshPolicy.Mode mode,
      boolean inForeground,
      int baseline,
      int futureEntryCount) {
    // MUTATION_BOUNDARY refreshes in the background only when the count moved away from the
    // baseline: baseline 2 with 3 entries refreshes, baseline 3 does not.
    return mode == FutureEntryRefreshPolicy.Mode.ALWAYS
        || (mode == FutureEntryRefreshPolicy.Mode.ACTIVE_ONLY && inForeground)
        || (mode == FutureEntryRefreshPolicy.Mode.MUTATION_BOUNDARY
            && (inForeground || baseline != futureEntryCount));
  }

  public static boolean autoCancel(boolean alert) {
    // Alerting notifications are kept after a tap; silent ones are cancelled.
    return !alert;
  }

  /** A tap dismisses the notification unless it belongs to a foreground service. */
  public static boolean oneShotTap(boolean foregroundService) {
    return !foregroundService;
  }
}
