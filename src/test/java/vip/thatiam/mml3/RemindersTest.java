/*
 * Pins the newest log row as a reminder and follows its notification through a full cycle.
 * Resuming the home screen reposts it after all notifications are cancelled. Its first action
 * removes it, and it stays gone after the next resume. "Clear reminders" in settings removes it
 * the same way.
 */
package vip.thatiam.mml3;

import static org.junit.Assert.assertEquals;
import static vip.thatiam.mml3.Host.app;
import static vip.thatiam.mml3.Host.settle;

import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
	@Test
	public void remindersAreRestoredDeletedAndCleared() throws Exception {
		Host.fresh();
		final ActivityController<MainActivity> home =
				Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		final LogStore.Page[] page = new LogStore.Page[1];
		// page[0] is filled through the callback, and it is valid only after settle() has run.
		Logger.get(app()).page(true, false, (result, error) -> page[0] = result);
		settle();
		Reminders.submit(app(), reminders -> reminders.pin(page[0].rows.get(0)), null);
		settle();
		final NotificationManager manager = app().getSystemService(NotificationManager.class);
		// cancelAll clears only the NotificationManager. The count of 1 after pause and resume
		// therefore shows that the activity reposted the reminder from what it had stored.
		manager.cancelAll();
		home.pause().resume();
		settle();
		assertEquals(1, manager.getActiveNotifications().length);
		// Sends the first action's PendingIntent. Idling the main looper lets the action's
		// receiver run before the count is checked.
		manager.getActiveNotifications()[0].getNotification().actions[0].actionIntent.send();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		settle();
		assertEquals(0, manager.getActiveNotifications().length);
		home.pause().resume();
		settle();
		assertEquals(0, manager.getActiveNotifications().length);
		Reminders.submit(app(), reminders -> reminders.pin(page[0].rows.get(0)), null);
		settle();
		assertEquals(1, manager.getActiveNotifications().length);
		Host.openSettings(home.get());
		Host.click(home.get().getWindow().getDecorView(), "Clear reminders");
		// The count is checked right after the click, with no settle(), so the clear must already
		// be done when the click returns.
		assertEquals(0, manager.getActiveNotifications().length);
		home.pause().resume();
		settle();
		assertEquals(0, manager.getActiveNotifications().length);
	}
}
