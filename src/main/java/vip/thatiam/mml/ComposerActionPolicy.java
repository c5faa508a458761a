/*
 * Keeps three flags updated by input, focus, picker and keyboard events, and usesShortcutAction
 * reports true while editing or while the picker is open. Editing ends only on focus loss or on a
 * keyboard hide after it was visible, and both are ignored while the picker is open; reset clears
 * all state.
 */
package vip.thatiam.mml;

/**
 * Tracks whether the composer is being edited, which decides whether the shortcut action is used.
 */
public final class ComposerActionPolicy {

  private boolean editing;
  private boolean imeVisible;
  private boolean pickerOpen;

  public void inputActivated() {
    editing = true;
  }

  public void focusLeftComposer() {
    if (!pickerOpen) {
      editing = false;
    }
  }

  /**
   * Opening the picker counts as editing; focus loss does not end editing while it stays open.
   */
  public void pickerOpened() {
    pickerOpen = true;
    editing = true;
  }

  public void pickerClosed() {
    pickerOpen = false;
  }

  public void imeVisibilityChanged(boolean visible) {
    imeVisibilityChanged(visible, false);
  }

  /**
   * Hiding the keyboard ends editing unless the picker is open or the hide was a panel dismissal.
   */
  public void imeVisibilityChanged(boolean visible, boolean dismissedByPanel) {
    // Only a visible-to-hidden transition counts, so repeated hidden reports change nothing.
    if (imeVisible && !visible && !pickerOpen && !dismissedByPanel) {
      editing = false;
    }
    imeVisible = visible;
  }

  public boolean usesShortcutAction() {
    return editing || pickerOpen;
  }

  public void reset() {
    editing = false;
    imeVisible = false;
    pickerOpen = false;
  }
}
