/*
 * Logs the notifications that other apps post, once the user grants notification access. This
 * app's own reminders and group summaries are skipped. The connected instance is kept so that a
 * logged notification can be reopened through its content intent while it is still showing.
 */
package vip.thatiam.mml3;

import android.app.Notification;
import android.app.PendingIntent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.function.BooleanSupplier;

public final class NotificationCapture extends NotificationListenerService {
	private static volatile NotificationCapture connected;

	@Override
	public void onListenerConnected() {
		super.onListenerConnected();
		connected = this;
	}

	@Override
	public void onListenerDisconnected() {
		disconnect();
		super.onListenerDisconnected();
	}

	@Override
	public void onDestroy() {
		disconnect();
		super.onDestroy();
	}

	private void disconnect() {
		if (connected == this)
			connected = null;
	}

	/**
	 * The text is passed raw, as Reminders reads it: LogRecord keeps the key only when the text is
	 * stored unchanged.
	 */
	@Override
	public void onNotificationPosted(final StatusBarNotification posted) {
		final Notification note = posted.getNotification();
		if (getPackageName().equals(posted.getPackageName()) || note == null ||
				(note.flags & Notification.FLAG_GROUP_SUMMARY) != 0)
			return;
		final CharSequence title = note.extras.getCharSequence(Notification.EXTRA_TITLE);
		CharSequence body = note.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
		if (body == null)
			body = note.extras.getCharSequence(Notification.EXTRA_TEXT);
		Logger.get(this).append(LogRecord.notification(posted.getPackageName(),
				title == null ? null : title.toString(), body == null ? null : body.toString(),
				posted.getKey(), posted.getPostTime()));
	}

	/**
	 * Sends the content intent of the still-showing notification with the record's key and post
	 * time; without a listener, a match, a content intent or a successful send, the fallback runs.
	 */
	static boolean openOrLaunch(final LogRecord record, final BooleanSupplier fallback) {
		final NotificationCapture listener = connected;
		if (listener != null && !record.notificationKey.isEmpty()) {
			try {
				for (final StatusBarNotification active : listener.getActiveNotifications())
					if (record.notificationKey.equals(active.getKey()) &&
							active.getPostTime() == record.notificationPostTime &&
							active.getNotification().contentIntent != null) {
						active.getNotification().contentIntent.send();
						return true;
					}
			} catch (final PendingIntent.CanceledException | RuntimeException ignored) {
				// The fallback below launches the app instead.
			}
		}
		return fallback.getAsBoolean();
	}
}
