/*
 * Shared helpers for the mml3 Robolectric tests. They reset the Logger singleton onto a temporary
 * folder, wait until queued log and reminder work has reached the main thread, and walk a view
 * tree to read texts or find a view. Clicks call settle afterwards, so assertions see the screen
 * after any reload.
 */
package vip.thatiam.mml3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import vip.thatiam.mml3.host.LocalDocumentsProvider;

/** Test helper: a fresh Logger, a log folder, an installed app, waiting and finding views. */
final class Host {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Drops the process-wide Logger, which would otherwise outlive the test's application, and
	 * chooses a fresh local log folder.
	 */
	static File fresh() throws Exception {
		// Clearing the static field by reflection makes the next Logger.get build a new Logger and
		// LogStore for the current application.
		final Field instance = Logger.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		final File dir = Files.createTempDirectory("mml-log").toFile();
		// Logger reads the folder from these preferences on each call, so the value stored with
		// apply is used by the next append, save or page.
		Logger.get(app()).prefs.edit()
				.putString("folder", LocalDocumentsProvider.install(dir).toString()).apply();
		return dir;
	}

	static void installApp(final String pkg, final String label) {
		final ShadowPackageManager manager = shadowOf(app().getPackageManager());
		final ComponentName main = new ComponentName(pkg, pkg + ".Main");
		manager.addActivityIfNotPresent(main).nonLocalizedLabel = label;
		final IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
		filter.addCategory("android.intent.category.LAUNCHER");
		manager.addIntentFilterForActivity(main, filter);
	}

	/** Runs until the Logger's and Reminders' workers have done all queued work. */
	static void settle() throws Exception {
		// Two rounds, because callbacks run in the first round can queue more work, such as a list
		// reload after the observer hears of a change.
		for (int round = 0; round < 2; round++) {
			final boolean[] done = new boolean[2];
			// Logger runs its tasks in order on one worker, so this page read's callback comes
			// after the callbacks of every task queued before it. The Reminders task, which
			// changes nothing, is queued for the same reason.
			Logger.get(app()).page(false, false, (page, error) -> done[0] = true);
			Reminders.submit(app(), reminders -> false, (changed, error) -> done[1] = true);
			// At most 500 waits of 2 ms, about one second; the loop ends without failing if a
			// callback never arrives.
			for (int i = 0; i < 500 && !(done[0] && done[1]); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(2);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static List<String> texts(final View view) {
		final List<String> result = new ArrayList<>();
		if (view instanceof TextView)
			result.add(((TextView) view).getText().toString());
		// Adapter views are read through their adapter, building each item's view, so rows that
		// are not laid out still count.
		if (view instanceof AdapterView) {
			final AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				result.addAll(texts(list.getAdapter().getView(i, null, list)));
		} else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				result.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return result;
	}

	static List<String> texts(final Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/**
	 * Searches depth first and returns the first match, without looking inside adapter views. A
	 * non-null text casts the candidate to TextView, so a text is only given with TextView types.
	 */
	static <T extends View> T find(final View view, final Class<T> type, final String text) {
		if (type.isInstance(view) && (text == null ||
				text.equals(((TextView) view).getText().toString())))
			return type.cast(view);
		if (view instanceof ViewGroup && !(view instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Settings opens on a long press of the Log's or the Apps' buttons. */
	static void openSettings(final Activity activity) throws Exception {
		find(activity.getWindow().getDecorView(), TextView.class, "Notifications").performLongClick();
		settle();
	}

	static void click(final View root, final String label) throws Exception {
		find(root, TextView.class, label).performClick();
		settle();
	}
}
