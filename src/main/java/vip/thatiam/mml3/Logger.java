/*
 * Joins the screens to the one LogStore of the process. Every store call runs in order on one
 * background worker, because LogStore keeps unsynchronized state and does blocking document I/O;
 * the folder and limits are read from the preferences when a call is made. Each callback is posted
 * to the main thread exactly once, with a null error on success. After a task that changed the
 * store's revision, the registered observer is told on the main thread. A shutdown notice saves
 * the pending rows.
 */
package vip.thatiam.mml3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Logger {
	interface Observer {
		void changed();
	}

	interface Done {
		void done(String error);
	}

	interface PageDone {
		void done(LogStore.Page page, String error);
	}

	private interface Work {
		void run() throws Exception;
	}

	private static Logger instance;

	static synchronized Logger get(final Context context) {
		if (instance == null)
			instance = new Logger(context.getApplicationContext());
		return instance;
	}

	final SharedPreferences prefs;
	private final LogStore store;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
		final Thread thread = new Thread(runnable, "mml-logger");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * The one observer slot; read and written on the main thread only.
	 */
	private Observer observer;

	private Logger(final Context context) {
		prefs = context.getSharedPreferences("mml3", Context.MODE_PRIVATE);
		store = new LogStore(context);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context ignored, final Intent intent) {
				final PendingResult pending = goAsync();
				run(store::flush, error -> pending.finish());
			}
		}, new IntentFilter(Intent.ACTION_SHUTDOWN), Context.RECEIVER_NOT_EXPORTED);
	}

	void setObserver(final Observer observer) {
		this.observer = observer;
	}

	void clearObserver(final Observer observer) {
		if (this.observer == observer)
			this.observer = null;
	}

	/**
	 * A session starts on every creation of the home activity and again after a new folder is
	 * picked.
	 */
	void startSession() {
		append(LogRecord.sessionStart());
	}

	void append(final LogRecord record) {
		append(record, null);
	}

	void append(final LogRecord record, final Done done) {
		final String folder = folder();
		final Retention.Limits limits = LogStore.limits(prefs);
		run(() -> store.append(folder, limits, record), done);
	}

	/**
	 * Hands the store's page back unchanged, since the Log relies on row identity. A page read
	 * reports no change, or the Log would reload forever.
	 */
	void page(final boolean notificationsOnly, final boolean includeArchive,
			final PageDone done) {
		worker.execute(() -> {
			LogStore.Page page = null;
			String error = null;
			try {
				if (includeArchive)
					store.refreshPreviousFile();
				page = store.page(notificationsOnly);
			} catch (final RuntimeException failure) {
				error = message(failure);
			}
			final LogStore.Page result = page;
			final String finalError = error;
			main.post(() -> done.done(result, finalError));
		});
	}

	void deleteEntry(final LogStore.Row row, final Done done) {
		run(() -> {
			if (!store.deleteEntry(row))
				throw new IllegalStateException("This entry is no longer in memory.");
		}, done);
	}

	void save(final Done done) {
		final String folder = folder();
		final Retention.Limits limits = LogStore.limits(prefs);
		run(() -> store.saveConfigured(folder, limits), done);
	}

	void applyLimits(final Done done) {
		final String folder = folder();
		final Retention.Limits limits = LogStore.limits(prefs);
		run(() -> store.applyLimits(folder, limits), done);
	}

	private String folder() {
		return prefs.getString("folder", "");
	}

	private void changed() {
		if (observer != null)
			observer.changed();
	}

	/**
	 * Failures carry LogStore's own message, written for users, or a fixed text without one.
	 */
	private static String message(final Exception failure) {
		Log.e("MML", "Log operation failed.", failure);
		return failure.getMessage() == null ? "MML could not update the log." :
				failure.getMessage();
	}

	private void run(final Work work, final Done done) {
		worker.execute(() -> {
			final long before = store.revision();
			String error = null;
			try {
				work.run();
			} catch (final Exception failure) {
				error = message(failure);
			}
			final String finalError = error;
			if (done != null)
				main.post(() -> done.done(finalError));
			if (store.revision() != before)
				main.post(this::changed);
		});
	}
}
