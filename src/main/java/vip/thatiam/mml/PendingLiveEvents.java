/*
 * Events are kept in a synchronized list until take returns them in insertion order, followed by
 * one overflow event if any were dropped, and then resets the buffer.
 */
package vip.thatiam.mml;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-local buffer of journal events recorded before local logging is
 * ready. The caps bound memory; events over the caps are counted and reported
 * as one overflow event when the buffer is taken.
 */
final class PendingLiveEvents {
  private static final int MAX_EVENTS = 64;
  private static final int MAX_CHARACTERS = 64 * 1024;

  private final List<JournalEvent> events = new ArrayList<>();
  private int characters;
  private int dropped;

  synchronized void add(JournalEvent event) {
    int eventCharacters = event.getDetail().length();
    // The subtraction form cannot overflow. Example: with 65,000 characters held, a 536-character
    // detail fits and a 537-character one is dropped.
    if (events.size() >= MAX_EVENTS
        || eventCharacters > MAX_CHARACTERS - characters) {
      // Saturates at Integer.MAX_VALUE instead of wrapping.
      if (dropped < Integer.MAX_VALUE) dropped++;
      return;
    }
    events.add(event);
    characters += eventCharacters;
  }

  synchronized List<JournalEvent> take(long timestampMs, String boot) {
    List<JournalEvent> out = new ArrayList<>(events);
    if (dropped > 0) {
      out.add(new JournalEvent(timestampMs, boot, "startup_audit_overflow",
          dropped + " automatic actions could not be buffered before local logging was ready."));
    }
    clear();
    return out;
  }

  synchronized void clear() {
    events.clear();
    characters = 0;
    dropped = 0;
  }
}
