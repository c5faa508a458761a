/*
 * Decides whether a newly loaded current-session window shows the same content as the session
 * already displayed, so a refresh can be skipped when nothing changed. It compares the
 * earlier-events-omitted flag, then the session's ID, status, start time, boot identity and zone,
 * then each event pairwise by position.
 */
package vip.thatiam.mml;

import java.util.List;
import java.util.Objects;

/**
 * Content-equality rule for current-session page refreshes.
 */
final class CurrentSessionRefreshPolicy {

  private CurrentSessionRefreshPolicy() {}

  static boolean sameContent(
      JournalSession previous,
      boolean previousHasEarlierEventsOmitted,
      JournalSessionWindow current) {
    // A missing side or a change in whether earlier events are omitted always counts as changed
    // content.
    if (previous == null
        || current == null
        || previousHasEarlierEventsOmitted != current.hasEarlierEventsOmitted()) {
      return false;
    }
    JournalSession next = current.getSession();
    if (next == null
        || !Objects.equals(previous.getId(), next.getId())
        || previous.getStatus() != next.getStatus()
        || previous.getStartedEpochMillis() != next.getStartedEpochMillis()
        || previous.getBootIdentity() != next.getBootIdentity()
        || !Objects.equals(previous.getStartedZoneId(), next.getStartedZoneId())) {
      return false;
    }
    List<JournalEvent> previousEvents = previous.getEvents();
    List<JournalEvent> nextEvents = next.getEvents();
    // Events are matched by index, so identical events in a different order also count as a
    // change.
    if (previousEvents.size() != nextEvents.size()) {
      return false;
    }
    for (int index = 0; index < previousEvents.size(); index++) {
      JournalEvent before = previousEvents.get(index);
      JournalEvent after = nextEvents.get(index);
      // Only time, zone, type and detail are compared; any other event field may differ without
      // forcing a refresh.
      if (before.getEpochMillis() != after.getEpochMillis()
          || !Objects.equals(before.getZoneId(), after.getZoneId())
          || !Objects.equals(before.getType(), after.getType())
          || !Objects.equals(before.getDetail(), after.getDetail())) {
        return false;
      }
    }
    return true;
  }
}
