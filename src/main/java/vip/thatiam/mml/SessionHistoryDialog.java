/*
 * Shows one Session's saved history a page at a time in a dialog, reading each page on the
 * supplied executor and applying the result on the main thread. Each load bumps a generation
 * counter, and a finished read is applied only if its number still matches, so older reads that
 * finish late are dropped. The background job holds the dialog only through a weak reference.
 * Dismissing the dialog by any route runs release, which ends all further loads and clears the
 * views. The valid supplier is checked before every load and again before every result; if it
 * returns false, the dialog closes.
 */
package vip.thatiam.mml;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** Dialog-owned, disk-paced presentation of one Session journal's complete history. */
final class SessionHistoryDialog {
    /**
     * One handler shared by all instances; background results are posted through it so that views
     * are only touched on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final ExecutorService executor;
    private final JournalStore store;
    private final String sessionId;
    /**
     * Checked at the start of each load and before each result is applied; a false answer
     * dismisses the dialog. Both this field and the formatter are cleared on release.
     */
    private BooleanSupplier valid;
    private Function<JournalArchivePage, CharSequence> formatter;
    private AlertDialog dialog;
    private TextView body;
    private ScrollView scroll;
    private Button previous;
    private Button next;
    private Button retry;
    /**
     * Last page shown successfully; Previous and Next read their cursors from it, so they do
     * nothing until a first page has loaded.
     */
    private JournalArchivePage page;
    /**
     * Cursor of the most recent request, which Reload sends again; after a successful read it is
     * replaced by the loaded page's own cursor.
     */
    private JournalArchiveCursor requested = JournalArchiveCursor.first();
    private Future<?> pending;
    /**
     * Example: a load captures 1, the user taps Next and the counter becomes 2; when the read for
     * 1 completes, 1 != 2 and its page is discarded.
     */
    private int generation;
    /**
     * Set once by release; after that, load and complete return at once.
     */
    private boolean closed;

    SessionHistoryDialog(Activity host, ExecutorService executor, JournalStore store, String sessionId,
            BooleanSupplier valid, Function<JournalArchivePage, CharSequence> formatter) {
        this.executor = executor;
        this.store = store;
        this.sessionId = sessionId;
        this.valid = valid;
        this.formatter = formatter;
        // 12 dp converted to pixels, for example 24 px at density 2.0.
        int padding = Math.round(12 * host.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        body = new TextView(host);
        body.setTextSize(18);
        body.setTextIsSelectable(true);
        body.setMovementMethod(LinkMovementMethod.getInstance());
        scroll = new ScrollView(host);
        scroll.addView(body, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll area take all the height the button row does
        // not use.
        layout.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(host);
        previous = new Button(host);
        previous.setText("Previous");
        retry = new Button(host);
        retry.setText("Reload");
        next = new Button(host);
        next.setText("Next");
        for (Button button : new Button[] {previous, retry, next}) {
            button.setAllCaps(false);
            // Zero width with equal weights splits the row evenly between the three buttons.
            buttons.addView(button, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        layout.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        previous.setOnClickListener(view -> {
            if (page != null) load(page.getPreviousCursor());
        });
        next.setOnClickListener(view -> {
            if (page != null) load(page.getNextCursor());
        });
        // After a failure, requested still holds the cursor that failed, so Reload tries the same
        // position again.
        retry.setOnClickListener(view -> load(requested));
        dialog = new AlertDialog.Builder(host)
                .setTitle("Current Session history")
                .setView(layout)
                .setNegativeButton("Return to log", (dialog, which) -> {
                })
                .create();
        // Back, an outside tap and "Return to log" all end in release through this listener.
        dialog.setOnDismissListener(dismissed -> release());
        dialog.show();
        // The window is only sized after show; the null check covers a dialog with no window. For
        // a 2000 px screen the height is round(2000 × 0.85) = 1700 px.
        if (dialog.getWindow() != null) {
            int height = Math.round(host.getResources().getDisplayMetrics().heightPixels * 0.85f);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        load(requested);
    }

    /**
     * dialog.dismiss fires the dismiss listener, which already runs release; the direct call
     * afterwards returns at the closed guard.
     */
    void dismiss() {
        if (dialog != null) dialog.dismiss();
        release();
    }

    private void release() {
        if (closed) return;
        closed = true;
        // Raising the counter makes any read that is still in flight fail the generation check in
        // complete.
        generation++;
        // cancel(false) does not interrupt a read that is already running; that read's posted
        // result is then dropped by the closed and generation checks.
        if (pending != null) pending.cancel(false);
        pending = null;
        dialog = null;
        body = null;
        scroll = null;
        previous = null;
        next = null;
        retry = null;
        valid = null;
        formatter = null;
        page = null;
    }

    private void load(JournalArchiveCursor cursor) {
        // A null cursor is ignored, so taps on Previous or Next with no neighbouring page change
        // nothing.
        if (closed || cursor == null) return;
        if (!valid.getAsBoolean()) {
            dismiss();
            return;
        }
        requested = cursor;
        // The job captures this number, and complete compares it with the counter.
        int expected = ++generation;
        // Only the newest request counts; an earlier queued read is cancelled without interrupting
        // it.
        if (pending != null) pending.cancel(false);
        // All three buttons stay disabled until complete handles this generation, so no second
        // request can come from the buttons while a read is running.
        previous.setEnabled(false);
        next.setEnabled(false);
        retry.setEnabled(false);
        body.setText("Reading saved entries...");
        // The job captures locals and a weak reference instead of this, so a dismissed dialog can
        // be collected while a read is still running.
        final JournalStore jobStore = store;
        final String jobSessionId = sessionId;
        final WeakReference<SessionHistoryDialog> reference =
                new WeakReference<>(this);
        try {
            pending = executor.submit(() -> {
                JournalArchivePage loaded = null;
                Exception failure = null;
                // Any checked or runtime exception from the store is carried to the main thread as
                // failure instead of escaping the job.
                try {
                    loaded = jobStore.loadSessionHistoryPage(jobSessionId, cursor);
                } catch (Exception e) {
                    failure = e;
                }
                final JournalArchivePage resultPage = loaded;
                final Exception resultFailure = failure;
                MAIN.post(() -> {
                    SessionHistoryDialog dialog = reference.get();
                    // If the dialog has been collected, the result is silently dropped.
                    if (dialog != null) dialog.complete(expected, resultPage, resultFailure);
                });
            });
        } catch (RejectedExecutionException rejected) {
            // A rejected submit is reported on the calling thread as an ordinary failure, which
            // shows the error text and enables Reload.
            complete(expected, null, rejected);
        }
    }

    private void complete(int expected, JournalArchivePage loaded, Exception failure) {
        // A stale or post-release result returns here without touching any view.
        if (closed || expected != generation) return;
        if (!valid.getAsBoolean()) {
            dismiss();
            return;
        }
        pending = null;
        // Reload is re-enabled after both success and failure; Previous and Next are set only on
        // success.
        retry.setEnabled(true);
        if (failure != null) {
            // Never show a slice from an unknown archive position; navigation stays disabled.
            body.setText("This page could not be read. Return to the log and reopen history "
                    + "to start from the beginning. No journal entries were changed.");
            return;
        }
        page = loaded;
        // Both page and requested come from the loaded page, so Reload re-reads the position that
        // is actually shown.
        requested = loaded.getCursor();
        body.setText(formatter.apply(loaded));
        // Each direction is enabled only when the page has a cursor for it, so the first page
        // disables Previous and the last page disables Next.
        previous.setEnabled(loaded.getPreviousCursor() != null);
        next.setEnabled(loaded.getNextCursor() != null);
        // Every newly shown page starts scrolled to the top.
        scroll.scrollTo(0, 0);
    }
}
