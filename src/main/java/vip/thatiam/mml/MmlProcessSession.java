/*
 * Holds the active session id in static volatile fields for the process lifetime; activating with
 * a non-null id also sets a flag that clear and later null activations never reset.
 */
package vip.thatiam.mml;

/**
 * Process-local record of the active session id and whether any session was
 * activated since this process started.
 */
final class MmlProcessSession {
  private static volatile String activeSessionId;
  private static volatile boolean activatedInThisProcess;

  private MmlProcessSession() {
  }

  static void activate(String sessionId) {
    if (sessionId != null) activatedInThisProcess = true;
    activeSessionId = sessionId;
  }

  static String activeSessionId() {
    return activeSessionId;
  }

  static boolean hasActivatedInThisProcess() {
    return activatedInThisProcess;
  }

  static void clear() {
    activeSessionId = null;
  }
}
