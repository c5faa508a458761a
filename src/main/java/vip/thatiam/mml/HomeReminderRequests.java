/*
 * Thread-safe holder that coalesces reminder requests into at most one waiting batch. claim hands
 * the batch out only when no run is active, and finished must follow each successful claim, or
 * every later claim returns 0.
 */
package vip.thatiam.mml;

final class HomeReminderRequests {
    static final int MAX_PENDING = 1;

    private int waiting;
    private boolean running;

    synchronized boolean offer() {
        // Repeated offers overwrite rather than add, so ten offers still leave one waiting
        // request.
        waiting = MAX_PENDING;
        return true;
    }

    synchronized int claim() {
        // A busy run or an empty queue both yield 0.
        if (running || waiting == 0) {
            return 0;
        }
        int batch = waiting;
        waiting = 0;
        running = true;
        return batch;
    }

    synchronized void finished() {
        running = false;
    }

    synchronized void discardWaiting() {
        waiting = 0;
    }

    synchronized int waiting() {
        return waiting;
    }
}
