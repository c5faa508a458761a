/*
 * Three lifecycle states a Session can be in.
 */
package vip.thatiam.mml;

public enum SessionStatus {
    OPEN,
    CLOSED,
    /** A Session that was not cleanly closed. */
    UNCLOSED;
}
