/*
 * Turns text shared or selected in another app into a log record and passes it to the logger,
 * showing only a short status view and toasts. recordFrom checks the intent and throws
 * InvalidText, whose message is shown to the user, when the text cannot be saved. onCreate turns
 * away recreated instances, shows a status line in the user's chosen colours and font size,
 * appends the record and then finishes once the logger reports back.
 */
package vip.thatiam.mml3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

public final class ShareActivity extends Activity {
	private static final class InvalidText extends IllegalArgumentException {
		InvalidText(final String message) {
			super(message);
		}
	}

	/**
	 * Accepts only text/plain with the SEND action or the PROCESS_TEXT selection action, and reads
	 * the extra that belongs to that action.
	 */
	static LogRecord recordFrom(final Intent intent) {
		if (intent == null || !"text/plain".equals(intent.getType()))
			throw new InvalidText("Not saved. MML accepts plain text only.");
		final boolean selection =
				"android.intent.action.PROCESS_TEXT".equals(intent.getAction());
		if (!selection && !"android.intent.action.SEND".equals(intent.getAction()))
			throw new InvalidText("Not saved. Unsupported text action.");
		final CharSequence input = intent.getCharSequenceExtra(selection ?
				Intent.EXTRA_PROCESS_TEXT : Intent.EXTRA_TEXT);
		if (input == null || input.length() == 0)
			throw new InvalidText("Not saved. No text received.");
		if (input.length() > LogRecord.MAX_BODY_CHARS)
			throw new InvalidText(
					"Not saved. Select at most 8192 UTF-16 code units.");
		final String text = input.toString();
		// The limit is checked again on the String so that it holds for the exact text that is
		// stored.
		if (text.length() > LogRecord.MAX_BODY_CHARS)
			throw new InvalidText(
					"Not saved. Select at most 8192 UTF-16 code units.");
		// Text that LogRecord.canonicalText would change is rejected rather than saved in an
		// altered form.
		if (!text.equals(LogRecord.canonicalText(text)))
			throw new InvalidText("Not saved. Text contains unsupported " +
					"control characters or invalid Unicode.");
		// Checked last, so text made only of whitespace is refused with the same message as empty
		// text.
		if (text.trim().isEmpty())
			throw new InvalidText("Not saved. No text received.");
		return LogRecord.now("SHARED", "", selection ?
				"Selected text" : "Shared text", text);
	}

	@Override
	protected void onCreate(final Bundle state) {
		super.onCreate(state);
		final Context context = getApplicationContext();
		// A saved state means the activity was recreated, and the first instance may already have
		// appended the record; appending again could log it twice, so the user is asked to check
		// instead.
		if (state != null) {
			Toast.makeText(context,
					"Check MML before retrying an interrupted log request.",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		final LogRecord record;
		try {
			record = recordFrom(getIntent());
		} catch (final InvalidText invalid) {
			Toast.makeText(context, invalid.getMessage(),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		} catch (final RuntimeException ignored) {
			Toast.makeText(context, "Not saved. Invalid shared text.",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		final Logger logger = Logger.get(context);
		final boolean inverse = logger.prefs.getBoolean("inverse", false);
		final TextView message = new TextView(this);
		message.setBackgroundColor(inverse ? 0xffb0b0b0 : 0xff101010);
		message.setTextColor(inverse ? 0xff101010 : 0xffb0b0b0);
		message.setTextSize(logger.prefs.getFloat("font", 16f));
		message.setText("Adding text to MML...");
		setContentView(message);
		// A null failure means the append was accepted; any other value is shown as the error
		// text. finish is skipped when the activity is already finishing or destroyed.
		logger.append(record, failure -> {
			Toast.makeText(context, failure == null ?
					"Added to MML (pending file save)" : failure,
					failure == null ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
			if (!isFinishing() && !isDestroyed()) finish();
		});
	}
}
