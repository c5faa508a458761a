/*
 * Handles the Delete action of a reminder notification. The reminder's tag travels in the
 * intent's data, so each reminder keeps its own PendingIntent, and the removal runs through
 * Reminders like every other reminder operation.
 */
package vip.thatiam.mml3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class ReminderReceiver extends BroadcastReceiver {
	static PendingIntent deleteAction(final Context context, final String tag) {
		final Intent intent = new Intent(context, ReminderReceiver.class)
				.setData(Uri.fromParts("reminder", tag, null));
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String tag = intent.getData().getSchemeSpecificPart();
		final PendingResult pending = goAsync();
		Reminders.submit(context, reminders -> reminders.remove(tag),
				(changed, error) -> pending.finish());
	}
}
