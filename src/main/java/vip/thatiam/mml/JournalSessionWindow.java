/*
 * Pairs a loaded session with a flag that is true when earlier events were left out to bound the
 * load, so callers know the event list is incomplete.
 */
package vip.thatiam.mml;

/**
 * Bounded session load result. A truncated event tail remains explicit through
 * {@link #hasEarlierEventsOmitted()}.
 */
public final class JournalSessionWindow {
    private final JournalSession session;
    private final boolean earlierEventsOmitted;

    public JournalSessionWindow(JournalSession session, boolean earlierEventsOmitted) {
        this.session = session;
        this.earlierEventsOmitted = earlierEventsOmitted;
    }

    public JournalSession getSession() { return session; }
    public boolean hasEarlierEventsOmitted() { return earlierEventsOmitted; }
}
