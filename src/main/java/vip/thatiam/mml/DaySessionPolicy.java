/*
 * Builds the per-day page list and maps a page to live or read-only loading. pages puts an open
 * current session first and removes duplicates, and selection clamps a requested index into that
 * list. isLive tells whether the chosen page is the open current session. readOnlyPage loads any
 * page from the store, reading session history for open pages and the archive for closed ones.
 */
package vip.thatiam.mml;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Pure rules for presenting archived and current journal sessions one local day at a time. */
public final class DaySessionPolicy {

  private DaySessionPolicy() {}

  /**
   * Compares storedDate with the ISO yyyy-MM-dd form of the instant's local date in the given
   * zone; a null storedDate is never today, and an invalid zone throws.
   */
  public static boolean isToday(
      String storedDate, long epochMillis, String zoneId) {
    return storedDate != null
        && storedDate.equals(
            Instant.ofEpochMilli(epochMillis).atZone(ZoneId.of(zoneId)).toLocalDate().toString());
  }

  /**
   * Returns the page list: the open current session first when today is open, then each distinct
   * archived session other than the current one, in the given order.
   */
  public static List<JournalSessionIndex> pages(
      List<JournalSessionIndex> archived,
      JournalSession currentSession,
      boolean todayOpen) {
    ArrayList<JournalSessionIndex> pages = new ArrayList<>();
    Set<String> identities = new HashSet<>();
    // Only an open current session gets its own leading page.
    if (todayOpen
        && currentSession != null
        && currentSession.getStatus() == SessionStatus.OPEN) {
        // The synthesized page carries an empty list, since it stands for the live session rather
        // than an archived index.
        pages.add(
            new JournalSessionIndex(
                currentSession.getId(),
                currentSession.getStartedEpochMillis(),
                SessionStatus.OPEN,
                Collections.emptyList()));
        identities.add(currentSession.getId());
    }
    if (archived != null) {
      for (JournalSessionIndex page : archived) {
        // Null pages are skipped, and so is any page with the current session's ID even when that
        // session gets no leading page. identities.add also drops later pages with an ID already
        // seen.
        if (page != null
            && (currentSession == null
                || !currentSession.getId().equals(page.getId()))
            && identities.add(page.getId())) {
          pages.add(page);
        }
      }
    }
    return Collections.unmodifiableList(pages);
  }

  public static boolean isLive(
      List<JournalSessionIndex> pages, int index, JournalSession currentSession) {
    // Live only when the page at the index is open and has the same ID as an open current session;
    // an out-of-range index is never live.
    return currentSession != null
        && currentSession.getStatus() == SessionStatus.OPEN
        && index >= 0
        && index < pages.size()
        && pages.get(index).getStatus() == SessionStatus.OPEN
        && currentSession.getId().equals(pages.get(index).getId());
  }

  public static JournalArchivePage readOnlyPage(
      JournalStore store,
      JournalSessionIndex page,
      JournalArchiveCursor cursor)
      throws IOException {
    return page.getStatus() == SessionStatus.OPEN
        ? store.loadSessionHistoryPage(page.getId(), cursor)
        : store.loadArchivedSessionPage(page.getId(), cursor);
  }

  public static int selection(List<JournalSessionIndex> pages, int requested) {
    // Clamps into range: with 3 pages, a request of 7 gives 2 and a request of -1 gives 0, and an
    // empty list always gives 0.
    return pages.isEmpty() ? 0 : Math.max(0, Math.min(requested, pages.size() - 1));
  }
}
