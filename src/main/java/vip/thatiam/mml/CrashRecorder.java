/*
 * Keeps evidence of the last uncaught Java failure in a small file under the app's files
 * directory, and builds a text report from it plus Android's record of the previous process exit
 * and a stored UI window failure note. install() hooks the default uncaught handler once per
 * process; the handler writes the file synchronously before passing the failure on. report() reads
 * everything back and turns each unreadable part into a note instead of failing.
 */
package vip.thatiam.mml;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Durable last-resort evidence for Java crashes and Android process exits. */
final class CrashRecorder {
    private static final String FILE = "mml-last-crash.txt";
    /**
     * Caps both the recorded text and how much of the file report() reads back, at 24 KiB.
     */
    private static final int MAX_BYTES = 24 * 1024;
    /**
     * Exit reason codes named here as literals and matched in exitReasonName.
     */
    private static final int REASON_PACKAGE_STATE_CHANGE = 15;
    private static final int REASON_PACKAGE_UPDATED = 16;
    /**
     * Set on first install so later calls cannot chain the handler to itself.
     */
    private static final AtomicBoolean installed = new AtomicBoolean();

    private CrashRecorder() {}

    static void install(Context context) {
        // compareAndSet lets only the first caller install, even across threads.
        if (!installed.compareAndSet(false, true)) return;
        // The application context is captured so the handler does not hold on to whatever context
        // called install.
        Context application = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                write(application, thread, throwable);
            } catch (Throwable ignored) {
                // Never let diagnostics replace the original failure.
            }
            // After recording, the failure goes on to the earlier handler; with none, the process
            // is ended directly so it does not keep running after an uncaught throwable.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            } else {
                Process.killProcess(Process.myPid());
                System.exit(10);
            }
        });
    }

    private static void write(Context context, Thread thread, Throwable throwable)
            throws Exception {
        StringBuilder text = new StringBuilder();
        text.append("Recorded: ").append(formatTime(System.currentTimeMillis()))
                .append("\nThread: ")
                .append(thread == null ? "unknown" : thread.getName())
                .append('\n');
        Throwable current = throwable;
        // At most five throwables of the cause chain and 80 frames each are written, and appending
        // stops once the text reaches MAX_BYTES characters.
        for (int depth = 0; current != null && depth < 5
                && text.length() < MAX_BYTES; depth++, current = current.getCause()) {
            if (depth > 0) {
                text.append("\nCaused by:\n");
            }
            text.append(current.getClass().getName());
            if (current.getMessage() != null) {
                text.append(": ").append(current.getMessage());
            }
            text.append('\n');
            StackTraceElement[] frames = current.getStackTrace();
            for (int frame = 0; frame < frames.length && frame < 80
                    && text.length() < MAX_BYTES; frame++) {
                text.append("  at ").append(frames[frame]).append('\n');
            }
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        // Characters and UTF-8 bytes differ in count, so the encoded bytes are cut again to
        // MAX_BYTES.
        if (bytes.length > MAX_BYTES) {
            byte[] clipped = new byte[MAX_BYTES];
            System.arraycopy(bytes, 0, clipped, 0, MAX_BYTES);
            bytes = clipped;
        }
        File target = new File(context.getFilesDir(), FILE);
        File temporary = new File(context.getFilesDir(), FILE + ".new");
        // Writing to a .new file and syncing before the rename means the target holds either the
        // old record or the full new one.
        try (FileOutputStream stream = new FileOutputStream(temporary, false)) {
            stream.write(bytes);
            stream.flush();
            // sync forces the bytes to storage before the rename, since the process is about to
            // end.
            stream.getFD().sync();
        }
        // If rename fails, the record is written straight over the target without sync, then the
        // temporary file is removed.
        if (!temporary.renameTo(target)) {
            try (FileOutputStream stream = new FileOutputStream(target, false)) {
                stream.write(bytes);
                stream.flush();
            }
            temporary.delete();
        }
    }

    static String report(Context context) {
        StringBuilder report = new StringBuilder();
        File file = new File(context.getFilesDir(), FILE);
        if (file.isFile()) {
            report.append("Last uncaught Java failure:\n");
            try (FileInputStream stream = new FileInputStream(file)) {
                // The buffer is sized to the file but never beyond MAX_BYTES, so a larger file is
                // read only in part.
                byte[] bytes = new byte[(int) Math.min(MAX_BYTES, file.length())];
                int length = 0;
                // read may return fewer bytes than asked, so it loops until the buffer is full or
                // the stream ends.
                while (length < bytes.length) {
                    int read = stream.read(bytes, length, bytes.length - length);
                    if (read < 0) break;
                    length += read;
                }
                // Trailing whitespace and newlines are trimmed before the text joins the report.
                report.append(new String(bytes, 0, length,
                        StandardCharsets.UTF_8).trim());
            } catch (Exception failure) {
                report.append("Could not read crash record: ")
                        .append(Journal.describe(failure));
            }
        } else {
            report.append("No uncaught Java failure has been recorded by this version.");
        }
        report.append("\n\nAndroid previous-process information:\n");
        try {
            ActivityManager manager =
                    context.getSystemService(ActivityManager.class);
            // A missing ActivityManager yields an empty list, reported the same as no exit
            // information.
            List<ApplicationExitInfo> exits = manager == null
                    ? Collections.emptyList()
                    : manager.getHistoricalProcessExitReasons(null, 0, 1);
            if (exits.isEmpty()) {
                report.append("No previous exit information available.");
            } else {
                ApplicationExitInfo exit = exits.get(0);
                report.append("Time: ").append(formatTime(exit.getTimestamp()));
                report.append("\nReason: ").append(exitReasonName(exit.getReason()))
                        .append(" (").append(exit.getReason()).append(')');
                report.append("\nStatus: ").append(exit.getStatus());
                report.append("\nImportance: ").append(exit.getImportance());
                String description = exit.getDescription();
                if (description != null && !description.trim().isEmpty()) {
                    report.append("\nDescription: ")
                            .append(Entry.clip(description, 2_048));
                }
                // The trace stream is closed by try-with-resources even when reading fails, and
                // only its first 16 KiB are shown.
                try (InputStream trace = exit.getTraceInputStream()) {
                    if (trace != null) {
                        String text = readBounded(trace, 16_384).trim();
                        if (!text.isEmpty()) {
                            report.append("\n\nAndroid trace snippet:\n").append(text);
                        }
                    }
                } catch (Exception ignored) {
                    // A missing or unreadable Android trace should not hide the rest of the report.
                }
            }
        } catch (RuntimeException unavailable) {
            report.append("Unavailable: ").append(Journal.describe(unavailable));
        }
        try {
            // The UI window failure note lives in the preferences file mml2; an empty string means
            // none was stored.
            SharedPreferences preferences = context.getSharedPreferences(
                    "mml2", Context.MODE_PRIVATE);
            String failure = preferences.getString("ui_window_error", "");
            if (!failure.isEmpty()) {
                report.append("\n\nLast prevented UI window failure:\nTime: ")
                        .append(formatTime(preferences.getLong(
                                "ui_window_error_ms", 0L)))
                        .append("\n").append(Entry.clip(failure, 4_096));
            }
        } catch (RuntimeException ignored) {
            // The UI window failure note is optional.
        }
        return report.toString();
    }

    private static String readBounded(InputStream input, int maximumBytes)
            throws Exception {
        // Reads in chunks of at most 4 KiB, never asking for more than the bytes left under
        // maximumBytes, so the result holds at most that many bytes.
        byte[] buffer = new byte[Math.max(1, Math.min(maximumBytes, 4_096))];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (output.size() < maximumBytes) {
            int read = input.read(buffer, 0,
                    Math.min(buffer.length, maximumBytes - output.size()));
            if (read < 0) break;
            if (read > 0) output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String exitReasonName(int reason) {
        // Any other code prints as UNKNOWN; report() also appends the raw number.
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_CRASH: return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_FREEZER: return "FREEZER";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "PERMISSION_CHANGE";
            case REASON_PACKAGE_STATE_CHANGE: return "PACKAGE_STATE_CHANGE";
            case REASON_PACKAGE_UPDATED: return "PACKAGE_UPDATED";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            default: return "UNKNOWN";
        }
    }

    private static String formatTime(long timeMs) {
        // Zero or negative times, as from a missing preference, print as unknown instead of the
        // epoch.
        if (timeMs <= 0L) return "unknown";
        return Instant.ofEpochMilli(timeMs).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss z"));
    }
}
