/*
 * Holds which preferences page is open, one scroll anchor per page and a retention-days text;
 * MmlPreferencesPane reads and updates it and copies it through a Bundle.
 */
package vip.thatiam.mml;

/** Pure navigation state for the preferences screen. */
public final class PreferencesPosition {
  public enum Page {
    OVERVIEW("MML preferences"),
    SESSION("Session and calendar"),
    NOTIFICATIONS("Notifications"),
    STORAGE("Log storage and history"),
    DISPLAY("Display and controls"),
    ANDROID("Android integration");

    private final String title;
    Page(String title) { this.title = title; }
    public String title() { return title; }

    public static Page fromName(String name) {
      for (Page page : values()) if (page.name().equals(name)) return page;
      // Unknown and null names fall back to OVERVIEW.
      return OVERVIEW;
    }
  }

  /**
   * Top-visible row plus the scroll position inside that row, with the raw
   * scroll position as fallback when the row is not present.
   */
  public static final class Anchor {
    public final String key;
    public final int offset;
    public final int scrollY;

    public Anchor(String key, int offset, int scrollY) {
      // A null key becomes empty and a negative scroll becomes zero.
      this.key = key == null ? "" : key;
      this.offset = offset;
      this.scrollY = Math.max(0, scrollY);
    }

    public int resolve(int rowTop, boolean rowPresent) {
      if (!rowPresent) return scrollY;
      // Computed in long and clamped to 0 through Integer.MAX_VALUE. Example: top 500, offset -40
      // gives 540; top 10, offset 30 gives 0.
      return (int) Math.max(0L, Math.min(
          Integer.MAX_VALUE, (long) rowTop - (long) offset));
    }
  }

  private Page page = Page.OVERVIEW;
  /**
   * Indexed by ordinal, while the Bundle keys use page names.
   */
  private final Anchor[] anchors = new Anchor[Page.values().length];
  private String retentionDays = "";

  public Page page() { return page; }
  public void setPage(Page value) { page = value == null ? Page.OVERVIEW : value; }

  public Anchor anchor(Page value) {
    Anchor anchor = anchors[value.ordinal()];
    // Unvisited pages get a fresh zero anchor that is not stored.
    return anchor == null ? new Anchor("", 0, 0) : anchor;
  }

  public void remember(Page value, Anchor anchor) { anchors[value.ordinal()] = anchor; }

  public String retentionDays() { return retentionDays; }
  public void setRetentionDays(String value) {
    // Null becomes empty, and longer text is cut to its first nine characters.
    retentionDays = value == null ? "" : value.substring(0, Math.min(9, value.length()));
  }
}
