/*
 * Produces a token for a process start that Android reports as following a force stop, computing
 * it once per process and caching it, empty results included. On Android 15 (API 35) and later it
 * reads up to 32 historical start records and takes the one matching this process's pid and real
 * uid. StartupEvidencePolicy must confirm that record's start timestamp belongs to this process.
 * The token joins the boot id, pid and process start uptime; every other case gives an empty
 * string.
 */
package vip.thatiam.mml;

import android.app.ActivityManager;
import android.app.ApplicationStartInfo;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Reads Android's historical process start reasons when available and keeps
 * the answer stable for the process.
 */
final class MmlStartupEvidence {
  /**
   * Null until the first call; any result, including empty, is then returned unchanged.
   */
  private static String processForceStopToken;

  private MmlStartupEvidence() {
  }

  static synchronized String forceStopToken(Context context, long bootId) {
    if (processForceStopToken != null) return processForceStopToken;
    String token = "";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      try {
        token = Api35.read(context, bootId);
      } catch (RuntimeException | LinkageError error) {
        Log.w("MML-startup", "force_stop_evidence_unavailable", error);
      }
    }
    processForceStopToken = token;
    return token;
  }

  /**
   * Nested so the API 35 types are referenced only after the version check.
   */
  private static final class Api35 {
    static String read(Context context, long bootId) {
      ActivityManager activityManager =
          context.getSystemService(ActivityManager.class);
      if (activityManager == null) return "";
      List<ApplicationStartInfo> starts =
          activityManager.getHistoricalProcessStartReasons(32);
      if (starts == null) return "";
      int pid = Process.myPid();
      int uid = Process.myUid();
      long processStartMs = Process.getStartUptimeMillis();
      long uptimeMs = SystemClock.uptimeMillis();
      for (ApplicationStartInfo start : starts) {
        // Only the first record matching pid and uid is judged; if its timestamp does not fit this
        // process, the search ends with an empty result instead of trying older records.
        if (start == null || start.getPid() != pid || start.getRealUid() != uid) {
          continue;
        }
        Map<Integer, Long> timestamps = start.getStartupTimestamps();
        // Startup timestamp type 2 is compared with this process's start.
        Long startTimestampNanos = timestamps == null
            ? null
            : timestamps.get(ApplicationStartInfo.START_TIMESTAMP_APPLICATION_ONCREATE);
        if (!StartupEvidencePolicy.belongsToCurrentProcess(
            startTimestampNanos, processStartMs, uptimeMs)) {
          return "";
        }
        return start.wasForceStopped()
            ? "boot-" + bootId + ":pid-" + pid + ":start-" + processStartMs
            : "";
      }
      return "";
    }
  }
}
