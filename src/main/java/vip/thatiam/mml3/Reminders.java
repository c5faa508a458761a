/*
 * Keeps ongoing reminder notifications in step with the card file, which is the record of what
 * should be shown. Every operation goes through submit: it runs on one shared background thread
 * with a fresh Reminders built on the application context, and its changed flag and error message
 * are posted back to the main thread. A notification counts as a reminder only if it has id 1, a
 * non-null tag and this channel, and the tag is its key in both the file and the notification
 * area. The first read with no file migrates whatever reminders are showing into a new file. pin
 * saves and then posts, remove and clear update the file and then cancel, and restore makes the
 * notification area match the file.
 */
package vip.thatiam.mml3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class Reminders {
	interface Work {
		boolean run(Reminders reminders) throws IOException;
	}

	interface Result {
		void done(boolean changed, String error);
	}

	static final String CHANNEL = "reminders";

	/**
	 * Single shared worker thread; it exits after 15 seconds without work
	 * and is re-created by the next submission.
	 */
	private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(
			0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
			runnable -> {
				// The pool allows at most one thread and queues the rest, so operations run one at
				// a time in submission order and never interleave their reads and writes of the
				// card file.
				final Thread thread = new Thread(runnable, "mml-reminders");
				thread.setDaemon(true);
				return thread;
			});

	/**
	 * The application context is used so that a queued task does not hold on to an Activity. A
	 * null result runs the work with nobody told of the outcome. Storage failures and Android
	 * failures give different messages, and both report changed as false.
	 */
	static void submit(final Context appContext, final Work work,
			final Result result) {
		final Context context = appContext.getApplicationContext();
		worker.execute(() -> {
			boolean changed;
			String error = null;
			try {
				changed = work.run(new Reminders(context));
			} catch (final IOException | RuntimeException failure) {
				Log.e("MML", "Reminder operation failed.", failure);
				changed = false;
				error = failure instanceof IOException ?
						"Could not read or save MML reminders." :
						"Android could not update the reminder area.";
			}
			if (result != null) {
				final boolean finalChanged = changed;
				final String finalError = error;
				// The callback always runs on the main thread, whichever thread called submit.
				new Handler(Looper.getMainLooper()).post(() ->
						result.done(finalChanged, finalError));
			}
		});
	}

	private final Context context;
	private final ReminderStore store;
	private final NotificationManager manager;

	Reminders(final Context context) {
		this.context = context;
		store = new ReminderStore(context.getFilesDir().toPath());
		manager = context.getSystemService(NotificationManager.class);
	}

	/**
	 * Notifications without a tag are skipped because the tag is the only key that links a
	 * notification to a stored card.
	 */
	private Map<String, StatusBarNotification> active() {
		final Map<String, StatusBarNotification> result = new LinkedHashMap<>();
		for (final StatusBarNotification notification :
				manager.getActiveNotifications())
			if (notification.getId() == 1 &&
					notification.getTag() != null &&
					CHANNEL.equals(notification.getNotification()
							.getChannelId()))
				result.put(notification.getTag(), notification);
		return result;
	}

	/**
	 * restore passes the notifications it has already fetched so they are listed only once; null
	 * means they are fetched here. In a migration the body comes from the big text, falling back
	 * to the plain text. For example, a reminder tagged x with only plain text "hi" becomes a card
	 * with title "", body "hi" and the notification's own time. The result is written at once, so
	 * the migration runs only once.
	 */
	private Map<String, ReminderStore.Card> saved(
			final Map<String, StatusBarNotification> active)
			throws IOException {
		final Map<String, ReminderStore.Card> saved = store.read();
		if (saved != null)
			return saved;
		final Map<String, ReminderStore.Card> migrated = new LinkedHashMap<>();
		for (final var item : (active == null ? active() : active).entrySet()) {
			final Notification note = item.getValue().getNotification();
			final CharSequence title =
					note.extras.getCharSequence(Notification.EXTRA_TITLE);
			CharSequence body =
					note.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
			if (body == null)
				body = note.extras.getCharSequence(Notification.EXTRA_TEXT);
			migrated.put(item.getKey(), new ReminderStore.Card(
					title == null ? "" : title.toString(),
					body == null ? "" : body.toString(), note.when));
		}
		store.write(migrated);
		return migrated;
	}

	boolean contains(final String tag) throws IOException {
		return saved(null).containsKey(tag);
	}

	/**
	 * Creates the channel on first use, with low importance and hidden on the lock screen, then
	 * reads it back from the manager so the check uses the channel as the system stored it.
	 * Returns false when the app's notifications are off or the channel's importance is set to
	 * none.
	 */
	private boolean channelEnabled() {
		if (!manager.areNotificationsEnabled())
			return false;
		NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
		if (channel == null) {
			channel = new NotificationChannel(CHANNEL, "Log reminders",
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(
					Notification.VISIBILITY_SECRET);
			manager.createNotificationChannel(channel);
			channel = manager.getNotificationChannel(CHANNEL);
		}
		return channel != null && channel.getImportance() !=
				NotificationManager.IMPORTANCE_NONE;
	}

	/**
	 * A tag that is already saved keeps its stored card, so pinning the same entry again shows the
	 * same text and time. A new card takes the package when the title is empty and the display
	 * time when the body is empty. The card is saved before the channel check, so with
	 * notifications blocked it is still kept and false is returned. Returns true only when a
	 * notification was posted.
	 */
	boolean pin(final LogStore.Row row) throws IOException {
		if (!row.record.canNotify())
			throw new IllegalArgumentException("This entry cannot be pinned");
		final Map<String, ReminderStore.Card> cards = saved(null);
		final String tag = row.tag();
		ReminderStore.Card card = cards.get(tag);
		if (card == null) {
			final LogRecord record = row.record;
			card = new ReminderStore.Card(record.title.isEmpty() ?
					record.pkg : record.title,
					record.body.isEmpty() ? record.displayTime(true) :
							record.body,
					System.currentTimeMillis());
			cards.put(tag, card);
			store.write(cards);
		}
		if (!channelEnabled())
			return false;
		post(tag, card);
		return true;
	}

	boolean remove(final String tag) throws IOException {
		final Map<String, ReminderStore.Card> saved = saved(null);
		if (saved.remove(tag) != null)
			store.write(saved);
		// Cancels even when the tag was not saved, so a leftover notification is still removed.
		manager.cancel(tag, 1);
		return false;
	}

	boolean clear() throws IOException {
		// The empty file is written first, so if a cancel then throws, the cleared reminders stay
		// cleared.
		store.write(new LinkedHashMap<>());
		for (final String tag : active().keySet())
			manager.cancel(tag, 1);
		return false;
	}

	/**
	 * For example, with a and b showing and b and c saved: a is cancelled, c is posted and b is
	 * left as it is. Each failed cancel or post is kept and the loop carries on, so one failure
	 * does not stop the others; the last failure is thrown at the end.
	 */
	boolean restore() throws IOException {
		final Map<String, StatusBarNotification> active = active();
		final Map<String, ReminderStore.Card> saved = saved(active);
		RuntimeException failure = null;
		for (final String tag : active.keySet())
			if (!saved.containsKey(tag)) {
				try {
					manager.cancel(tag, 1);
				} catch (final RuntimeException error) {
					failure = error;
				}
			}
		// Only the local map is changed here; the file still lists the cards that are already
		// showing.
		saved.keySet().removeAll(active.keySet());
		if (!saved.isEmpty() && channelEnabled()) {
			for (final var card : saved.entrySet()) {
				try {
					post(card.getKey(), card.getValue());
				} catch (final RuntimeException error) {
					failure = error;
				}
			}
		}
		if (failure != null)
			throw failure;
		return true;
	}

	/**
	 * Every reminder uses id 1, so the tag alone separates them. Request code 0 with
	 * FLAG_UPDATE_CURRENT means all reminders share one content PendingIntent that opens
	 * MainActivity. setOnlyAlertOnce stops a repost of the same tag by pin or restore from
	 * alerting again.
	 */
	private void post(final String tag, final ReminderStore.Card card) {
		final Intent open = new Intent(context, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final PendingIntent content = PendingIntent.getActivity(context, 0,
				open, PendingIntent.FLAG_IMMUTABLE |
						PendingIntent.FLAG_UPDATE_CURRENT);
		final Notification built = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.ic_mml)
				.setContentTitle(card.title)
				.setContentText(card.body)
				.setStyle(new Notification.BigTextStyle().bigText(card.body))
				.setContentIntent(content)
				.setWhen(card.when)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.addAction(new Notification.Action.Builder(
						R.drawable.ic_mml, "Delete",
						ReminderReceiver.deleteAction(context, tag)).build())
				.setVisibility(Notification.VISIBILITY_SECRET)
				.build();
		manager.notify(tag, 1, built);
	}
}
