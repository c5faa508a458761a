/*
 * Combines pending reminder refresh requests into one and decides when a refresh attempt may
 * record completion or fold into an existing intent. merge ranks ALWAYS above MUTATION_BOUNDARY
 * above ACTIVE_ONLY and carries the baseline that belongs to the winning request. The sequence
 * checks compare caller-supplied counters.
 */
package vip.thatiam.mml;

/** Coalesces requests to reevaluate future-entry reminders. */
public final class FutureEntryRefreshPolicy {

  /** Requested reconciliation work; {@link #ACTIVE_ONLY} is used when no mode is given. */
  public enum Mode {
    ALWAYS,
    ACTIVE_ONLY,
    MUTATION_BOUNDARY
  }

  /** Immutable combined request. */
  public static final class Request {

    private final Mode mode;
    /**
     * A future-entry count that FutureNotificationPolicy.shouldRefresh compares against the
     * current count for MUTATION_BOUNDARY requests.
     */
    private final int baseline;

    private Request(Mode mode, int baseline) {
      this.mode = mode;
      this.baseline = baseline;
    }

    public Mode getMode() {
      return mode;
    }

    public int getBaseline() {
      return baseline;
    }
  }

  private FutureEntryRefreshPolicy() {}

  /** Returns the strongest mode with its baseline; negative baselines become zero. */
  public static Request merge(
      boolean hasExisting,
      Mode existingMode,
      int existingBaseline,
      Mode requestedMode,
      int requestedBaseline) {
    Mode requested = requestedMode == null ? Mode.ACTIVE_ONLY : requestedMode;
    if (!hasExisting) {
      return new Request(requested, Math.max(0, requestedBaseline));
    }
    Mode existing = existingMode == null ? Mode.ACTIVE_ONLY : existingMode;
    // ALWAYS wins over any other mode.
    if (existing == Mode.ALWAYS || requested == Mode.ALWAYS) {
      // The baseline is zeroed because shouldRefresh ignores it for ALWAYS.
      return new Request(Mode.ALWAYS, 0);
    }
    // An existing mutation boundary keeps its own baseline.
    if (existing == Mode.MUTATION_BOUNDARY) {
      // For example, an existing boundary with baseline 4 merged with a requested boundary with
      // baseline 6 keeps 4.
      return new Request(Mode.MUTATION_BOUNDARY, Math.max(0, existingBaseline));
    }
    // A requested mutation boundary overrides ACTIVE_ONLY with the requested baseline.
    if (requested == Mode.MUTATION_BOUNDARY) {
      return new Request(Mode.MUTATION_BOUNDARY, Math.max(0, requestedBaseline));
    }
    // Both requests are ACTIVE_ONLY here, so the newer baseline is taken.
    return new Request(Mode.ACTIVE_ONLY, Math.max(0, requestedBaseline));
  }

  /** Combines a pending permission request with a new one. */
  public static boolean mergePermissionRequest(
      boolean hasExisting, boolean existingRequested, boolean requested) {
    // Once any merged request asked for permission, the merged result keeps asking.
    return hasExisting ? (existingRequested || requested) : requested;
  }

  /**
   * Returns whether an inactive refresh attempt may claim completion: its target sequence must be
   * newer than both the finished and the published sequence.
   */
  public static boolean shouldClaimCompletion(
      boolean active, long targetSequence, long finishedSequence, long publishedSequence) {
    // For example, target 5 with finished 4 and published 5 cannot claim, because it is not newer
    // than the published sequence.
    return !active && targetSequence > finishedSequence && targetSequence > publishedSequence;
  }

  /**
   * Returns whether to merge into the existing intent: always once started, otherwise only for a
   * newer sequence.
   */
  public static boolean shouldMergeExistingIntent(
      boolean started, long newSequence, long existingSequence) {
    return started || newSequence > existingSequence;
  }
}
