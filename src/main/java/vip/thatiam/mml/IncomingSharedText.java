/*
 * Reads plain text from share intents and keeps share drafts across a saved Bundle. read accepts
 * only a single ACTION_SEND of text/plain without a stream extra, takes EXTRA_TEXT or a one-item
 * clip as fallback, and hands it with the subject to SharedTextPolicy.withSubject. Every failure
 * leaves read as IllegalArgumentException with a message for the user. save writes a count and
 * indexed keys under one prefix. restoreOnce reads them back only on the drafts' first
 * initialization, so a later call never overwrites live drafts.
 */
package vip.thatiam.mml;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;

public final class IncomingSharedText {
    private static final String STATE = "mml-reviewed-shares-";

    private IncomingSharedText() { }

    public static boolean isShareIntent(Intent intent) {
        // Both SEND and SEND_MULTIPLE count as shares here, though read rejects SEND_MULTIPLE.
        return intent != null && (Intent.ACTION_SEND.equals(intent.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()));
    }

    public static boolean isHistoryReplay(Intent intent) {
        // Set when the activity is relaunched from recents, which delivers the old intent again.
        return intent != null
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    public static String read(Intent intent) {
        try {
            if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) {
                throw new IllegalArgumentException("Share one selection of text or one link at a time.");
            }
            String type = intent.getType();
            // Parameters after ";" are dropped and case is ignored, so "TEXT/PLAIN; charset=utf-8"
            // passes while "text/html" is rejected.
            if (type == null || !"text/plain".equalsIgnoreCase(type.split(";", 2)[0].trim())) {
                throw new IllegalArgumentException("MML receives plain text and links, not files or images.");
            }
            // A stream extra is refused even when text is also present.
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                throw new IllegalArgumentException("File attachments are not imported. Share the text itself.");
            }

            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (text == null) {
                ClipData data = intent.getClipData();
                // The clip is used only when it holds exactly one item; text may still be null
                // when passed on.
                if (data != null && data.getItemCount() == 1) {
                    text = data.getItemAt(0).getText();
                }
            }
            return SharedTextPolicy.withSubject(
                    text, intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT));
        } catch (IllegalArgumentException e) {
            // Rethrown as is so its specific message is not replaced by the generic one below.
            throw e;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(
                    "This app sent unreadable share data. No text was imported.");
        }
    }

    public static void save(SharedTextDrafts drafts, Bundle outState) {
        // The count goes first because restoreOnce reads it before any entry; entry 0 uses keys
        // such as STATE + "0-id".
        outState.putInt(STATE + "count", drafts.size());
        int index = 0;
        for (SharedTextDrafts.Entry entry : drafts.entries()) {
            String prefix = STATE + index + "-";
            outState.putString(prefix + "id", entry.id);
            outState.putString(prefix + "text", entry.text());
            outState.putInt(prefix + "start", entry.selectionStart());
            outState.putInt(prefix + "end", entry.selectionEnd());
            index++;
        }
    }

    public static void restoreOnce(SharedTextDrafts drafts, Bundle savedState) {
        if (drafts.initialized()) {
            return;
        }
        // Marked initialized before the null check, so a fresh launch with no saved state also
        // blocks later restores.
        drafts.initialize();
        if (savedState == null) {
            return;
        }
        // Clamped to 0 through 2: a stored -1 restores nothing, a stored 5 restores two entries.
        int count = Math.max(0, Math.min(
                SharedTextDrafts.CAPACITY, savedState.getInt(STATE + "count", 0)));
        for (int index = 0; index < count; index++) {
            String prefix = STATE + index + "-";
            // Entries are restored one by one, so a bad entry is skipped without losing the
            // others.
            try {
                drafts.restoreEntry(savedState.getString(prefix + "id"),
                        savedState.getString(prefix + "text"),
                        savedState.getInt(prefix + "start", 0),
                        savedState.getInt(prefix + "end", 0));
            } catch (RuntimeException ignored) {
                // Invalid saved entries are skipped.
            }
        }
    }
}
