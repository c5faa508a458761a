/*
 * Returns true only when the root is not starting, not foregrounding, and the gate is closed.
 */
package vip.thatiam.mml;

final class HomeEntryPolicy {
    private HomeEntryPolicy() { }

    static boolean shouldBackgroundRoot(boolean starting, boolean foregrounding, boolean gateOpen) {
        return !starting && !foregrounding && !gateOpen;
    }
}
