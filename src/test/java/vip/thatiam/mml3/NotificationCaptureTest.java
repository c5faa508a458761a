/*
 * Feeds NotificationCapture hand-built StatusBarNotification objects and checks two things:
 * captured notifications appear in MainActivity's log list, and openOrLaunch sends a
 * notification's content intent only while the listener is connected and that same notification is
 * still active. Host.fresh() and settle() come from the shared test helpers, and the log rows are
 * read only after settle() has run.
 */
package vip.thatiam.mml3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vip.thatiam.mml3.Host.app;
import static vip.thatiam.mml3.Host.settle;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationCaptureTest {
	/**
	 * The post time is fixed at 5000 ms. The second test builds one record with this time and one
	 * with 6000 to show that a match needs the post time as well as the key.
	 */
	private static StatusBarNotification posted(final String pkg, final Notification note) {
		return new StatusBarNotification(pkg, pkg, 7, null, 1000, 1000, note,
				Process.myUserHandle(), null, 5000L);
	}

	/**
	 * The content intent carries the action com.example.OPEN, so the test can recognise it later
	 * among the activities the app started.
	 */
	private static Notification note(final String title, final String text) {
		return new Notification.Builder(app(), "c").setContentTitle(title).setContentText(text)
				.setContentIntent(PendingIntent.getActivity(app(), 0,
						new Intent("com.example.OPEN"), PendingIntent.FLAG_IMMUTABLE))
				.build();
	}

	@Test
	public void postedNotificationReachesTheLog() throws Exception {
		Host.fresh();
		final NotificationCapture capture = Robolectric.setupService(NotificationCapture.class);
		capture.onNotificationPosted(posted("com.example.mail", note("Inbox", "1 new")));
		// A notification from the app's own package is posted as well, and the last assertion
		// expects it to be left out of the log.
		capture.onNotificationPosted(posted(app().getPackageName(), note("Own", "reminder")));
		final MainActivity home = Robolectric.setupActivity(MainActivity.class);
		settle();
		assertTrue(Host.texts(home).stream().anyMatch(row -> row.endsWith("Inbox\n1 new")));
		assertFalse(Host.texts(home).stream().anyMatch(row -> row.contains("Own")));
	}

	@Test
	public void openOrLaunchSendsTheMatchingContentIntentElseFallsBack() {
		final NotificationCapture capture = Robolectric.setupService(NotificationCapture.class);
		final StatusBarNotification showing = posted("com.example.mail", note("Inbox", "1 new"));
		final LogRecord record = LogRecord.notification("com.example.mail", "Inbox", "1 new",
				showing.getKey(), showing.getPostTime());
		// The fallback returns false in every call, so a true result can only come from the
		// matching path. The refusals come in this order: before onListenerConnected, then
		// connected but with nothing active, then a record whose post time differs, then after
		// onDestroy.
		assertFalse(NotificationCapture.openOrLaunch(record, () -> false));
		capture.onListenerConnected();
		assertFalse(NotificationCapture.openOrLaunch(record, () -> false));
		shadowOf(capture).addActiveNotification(showing);
		assertTrue(NotificationCapture.openOrLaunch(record, () -> false));
		// The sent content intent shows up as the app's next started activity.
		assertEquals("com.example.OPEN",
				shadowOf(app()).getNextStartedActivity().getAction());
		// The key is the same as before, but the post time is 6000 instead of the active
		// notification's 5000, so this record is refused.
		assertFalse(NotificationCapture.openOrLaunch(LogRecord.notification("com.example.mail",
				"Inbox", "1 new", showing.getKey(), 6000L), () -> false));
		capture.onDestroy();
		assertFalse(NotificationCapture.openOrLaunch(record, () -> false));
	}
}
