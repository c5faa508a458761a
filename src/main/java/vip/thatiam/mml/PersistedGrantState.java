/*
 * Maps a permission mode and the bits of interest to a grant state: negative is UNKNOWN, all bits
 * FULL, none NONE, some PARTIAL.
 */
package vip.thatiam.mml;

/**
 * Interprets a persisted URI permission bitmask. UNKNOWN (a negative mode) is
 * distinct from NONE.
 */
public enum PersistedGrantState {
  FULL,
  PARTIAL,
  NONE,
  UNKNOWN;

  /** Classifies how many of the relevant bits are present in the mode. */
  public static PersistedGrantState classify(int mode, int relevantBits) {
    if (mode < 0) return UNKNOWN;
    int relevant = mode & relevantBits;
    // With relevantBits zero, any non-negative mode counts as FULL.
    if (relevant == relevantBits) return FULL;
    if (relevant == 0) return NONE;
    return PARTIAL;
  }
}
