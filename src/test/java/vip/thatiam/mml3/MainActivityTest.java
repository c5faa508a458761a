/*
 * Drives the home activity under Robolectric with a fresh Logger and a temporary log folder. It
 * covers the Log list, its mode button, reloads and footer, and the detail dialog's actions. It
 * also covers the apps grid, a new HOME intent, and brightness set by a horizontal swipe over the
 * list.
 */
package vip.thatiam.mml3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vip.thatiam.mml3.Host.app;
import static org.robolectric.Shadows.shadowOf;
import static vip.thatiam.mml3.Host.click;
import static vip.thatiam.mml3.Host.find;
import static vip.thatiam.mml3.Host.settle;
import static vip.thatiam.mml3.Host.texts;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private File dir;
	private ActivityController<MainActivity> home;

	@Before
	public void start() throws Exception {
		// Host.fresh runs before the activity is built, so the activity's session row goes to the
		// new Logger and folder.
		dir = Host.fresh();
		home = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
		settle();
	}

	private View screen() {
		return home.get().getWindow().getDecorView();
	}

	/**
	 * Counts texts anywhere on screen, list rows included, that contain the given text.
	 */
	private long rowsWith(final String text) {
		return texts(home.get()).stream().filter(row -> row.contains(text)).count();
	}

	@Test
	public void startLogsSessionOnTheLog() {
		assertEquals(1, rowsWith("SESSION"));
	}

	@Test
	public void modeButtonShowsLaunchesOnlyInFull() throws Exception {
		// A LAUNCH row is hidden by the filter the Log starts with. Tapping Notifications shows
		// it, and tapping Full hides it again.
		Logger.get(app()).append(LogRecord.now("LAUNCH", "com.example.mail", "Mail", ""));
		settle();
		assertEquals(0, rowsWith("Mail"));
		click(screen(), "Notifications");
		assertEquals(1, rowsWith("Mail"));
		click(screen(), "Full");
		assertEquals(0, rowsWith("Mail"));
	}

	@Test
	public void listReloadsWhenTheLoggerReportsAChange() throws Exception {
		// Nothing here asks for a reload: the row appears because the append changes the store's
		// revision and the Logger notifies its observer.
		Logger.get(app()).append(LogRecord.now("SHARED", "", "Shared text", "milk"));
		settle();
		assertEquals(1, rowsWith("milk"));
	}

	@Test
	public void footerNamesTheSavedFileAfterSave() throws Exception {
		// The save writes the pending session row into the folder's only file, and after a pause
		// and resume the footer names that file.
		Logger.get(app()).save(error -> {});
		settle();
		home.pause().resume();
		settle();
		final String[] names = dir.list();
		assertEquals(1, names.length);
		assertTrue(texts(home.get()).contains("Previous saved log:\n" + names[0]));
	}

	/**
	 * Clicks every row whose record title matches, passing no view, then returns the newest
	 * dialog.
	 */
	private Dialog openDetail(final String text) throws Exception {
		final ListView list = find(screen(), ListView.class, null);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof LogStore.Row &&
					((LogStore.Row) list.getAdapter().getItem(i)).record.title.equals(text))
				list.performItemClick(null, i, i);
		settle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Takes the next activity started from home and renders it as action, component and data, or
	 * null if none was started.
	 */
	private String nextStarted() {
		final Intent next = shadowOf(home.get()).getNextStartedActivity();
		return next == null ? null : next.getAction() + " " + next.getComponent() + " " + next.getData();
	}

	@Test
	public void detailDeletesARow() throws Exception {
		Logger.get(app()).append(LogRecord.now("SHARED", "", "Shared text", "milk"));
		settle();
		final Dialog detail = openDetail("Shared text");
		click(detail.getWindow().getDecorView(), "Delete");
		assertFalse(detail.isShowing());
		assertEquals(0, rowsWith("milk"));
	}

	@Test
	public void detailNotifyPinsAReminderAndUnnotifyRemovesIt() throws Exception {
		Logger.get(app()).append(LogRecord.now("SHARED", "", "Shared text", "milk"));
		settle();
		final NotificationManager manager = app().getSystemService(NotificationManager.class);
		click(openDetail("Shared text").getWindow().getDecorView(), "Notify");
		// Notify posts a notification whose text is the row's body, and Unnotify on the same row
		// removes it again.
		assertEquals("milk", manager.getActiveNotifications()[0].getNotification().extras
				.getCharSequence("android.text").toString());
		click(openDetail("Shared text").getWindow().getDecorView(), "Unnotify");
		assertEquals(0, manager.getActiveNotifications().length);
	}

	@Test
	public void detailOpensTheAppAndTapFallsBackToLaunching() throws Exception {
		Host.installApp("com.example.mail", "Mail");
		// No listener service is connected here, so opening this notification row falls back to
		// launching the app's launcher activity.
		Logger.get(app()).append(LogRecord.notification("com.example.mail", "Inbox", "1 new",
				"0|com.example.mail|1|null|1000", 5L));
		settle();
		click(openDetail("Inbox").getWindow().getDecorView(), "Open app");
		assertTrue(nextStarted().contains("com.example.mail/com.example.mail.Main"));
		home.pause().resume();
		settle();
		final Dialog detail = openDetail("Inbox");
		((ScrollView) find(detail.getWindow().getDecorView(), ScrollView.class, null))
				.getChildAt(0).performClick();
		assertFalse(detail.isShowing());
		assertTrue(nextStarted().contains("com.example.mail/com.example.mail.Main"));
		home.pause().resume();
		settle();
		click(screen(), "Notifications");
		// The two launches give two LAUNCH rows, which show only after the mode is switched.
		assertEquals(2, rowsWith("LAUNCH"));
	}

	@Test
	public void appsGridLaunchesAndLongPressOpensDetails() throws Exception {
		Host.installApp("com.example.mail", "Mail");
		click(screen(), "Apps");
		final GridView grid = find(screen(), GridView.class, null);
		// The grid lists the installed app by its label. A tap launches it and a long press opens
		// its system details page.
		assertEquals("Mail", texts(grid).get(0));
		grid.performItemClick(null, 0, 0);
		assertTrue(nextStarted().contains("com.example.mail/com.example.mail.Main"));
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " null package:com.example.mail",
				nextStarted());
		home.pause().resume();
		settle();
		click(screen(), "Notifications");
		// Only the tap shows up as a Mail row; the details page adds none.
		assertEquals(1, rowsWith("Mail"));
	}

	@Test
	public void homeShowsTheLogAfreshAndBackStays() throws Exception {
		click(screen(), "Notifications");
		// A new HOME intent after switching the mode brings the Notifications button back, and
		// Back does not finish the home activity.
		home.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		settle();
		assertTrue(texts(home.get()).contains("Notifications"));
		home.get().onBackPressed();
		assertFalse(home.get().isFinishing());
	}

	private void touch(final int action, final float x, final float y) {
		// Down time, event time and meta state are all 0, and the event is recycled once it has
		// been dispatched.
		final MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		home.get().dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void brightnessSwipePreviewsThenSetsTheSystemValue() throws Exception {
		final ListView list = find(screen(), ListView.class, null);
		final int[] at = new int[2];
		list.getLocationOnScreen(at);
		// The swipe runs at the list's vertical middle, from x 10 to x 200.
		final float y = at[1] + list.getHeight() / 2f;
		Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
		touch(MotionEvent.ACTION_DOWN, 10, y);
		touch(MotionEvent.ACTION_MOVE, 200, y);
		// While the finger moves, the window's brightness is raised above the system value of 100
		// out of 255.
		assertTrue(home.get().getWindow().getAttributes().screenBrightness > 100 / 255f);
		touch(MotionEvent.ACTION_UP, 200, y);
		// On release, the window returns to -1, meaning no override, and a value above 100 is
		// written to the system setting.
		assertEquals(-1f, home.get().getWindow().getAttributes().screenBrightness, 0f);
		assertTrue(Settings.System.getInt(app().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS) > 100);
	}
}
