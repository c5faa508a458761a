package vip.thatiam.mml;

/**
 * Admission state for an asynchronous refresh: one pass runs at a time and
 * requests made meanwhile collapse into a single follow-up pass.
 */
final class LiveRefreshGate {
    /**
     * active means a pass is running; again records whether another request arrived during that
     * pass. There are no locks, so callers must keep all calls on one thread or guard them.
     */
    private boolean active;
    private boolean again;

    boolean request() {
        if (active) {
            again = true;
            // A refused request is not lost; it sets again, and the next finished call reports it.
            return false;
        }
        active = true;
        return true;
    }

    /** Returns true when a follow-up pass was requested while the last one ran. */
    boolean finished() {
        active = false;
        boolean start = again;
        again = false;
        return start;
    }
}
