package vip.thatiam.mml3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static vip.thatiam.mml3.Host.app;
import static vip.thatiam.mml3.Host.settle;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	private ShareActivity share(final String action, final String extra, final String text)
			throws Exception {
		final ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
				new Intent(action).setType("text/plain").putExtra(extra, text)).setup().get();
		settle();
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void sharedAndSelectedTextAreAdded() throws Exception {
		Host.fresh();
		share(Intent.ACTION_SEND, Intent.EXTRA_TEXT, "milk");
		assertEquals("Added to MML (pending file save)", ShadowToast.getTextOfLatestToast());
		share(Intent.ACTION_PROCESS_TEXT, Intent.EXTRA_PROCESS_TEXT, "eggs");
		final LogStore.Page[] page = new LogStore.Page[1];
		Logger.get(app()).page(true, false, (result, error) -> page[0] = result);
		settle();
		assertEquals("Selected text", page[0].rows.get(0).record.title);
		assertEquals("milk", page[0].rows.get(1).record.body);
	}

	@Test
	public void badInputShowsItsMessage() throws Exception {
		Host.fresh();
		share(Intent.ACTION_SEND, Intent.EXTRA_TEXT, "  ");
		assertEquals("Not saved. No text received.", ShadowToast.getTextOfLatestToast());
		share(Intent.ACTION_SEND, Intent.EXTRA_TEXT, "bell\u0007");
		assertEquals("Not saved. Text contains unsupported control characters or invalid Unicode.",
				ShadowToast.getTextOfLatestToast());
		Logger.get(app()).prefs.edit().remove("folder").apply();
		share(Intent.ACTION_SEND, Intent.EXTRA_TEXT, "milk");
		assertEquals("Choose a log directory in Settings", ShadowToast.getTextOfLatestToast());
	}
}
