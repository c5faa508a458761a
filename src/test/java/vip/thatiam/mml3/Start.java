/*
 * Starts MainActivity with a MAIN/HOME intent and picks target/start/logs as the log folder. It
 * then saves the pending log, presses OK and Back, and prints the message text, the log texts and
 * the folder listing. Finally it draws the window into target/start/screen.png. It asserts
 * nothing, so its output is meant to be read.
 */
package vip.thatiam.mml3;

import static org.robolectric.Shadows.shadowOf;
import static vip.thatiam.mml3.Host.click;
import static vip.thatiam.mml3.Host.settle;
import static vip.thatiam.mml3.Host.texts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import vip.thatiam.mml3.host.LocalDocumentsProvider;

/**
 * Not a test: starts the app as a new user's phone does (README "Start"). Run it with
 * mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// The path is relative to the working directory. Old files are deleted first, so the
		// listing shows only the files from this run.
		final File dir = new File("target/start/logs");
		dir.mkdirs();
		for (final File old : dir.listFiles())
			old.delete();
		// The HOME category makes the activity start the way a home screen launch does.
		final Activity home = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
		settle();
		final View screen = home.getWindow().getDecorView();
		System.out.println("New user's Log: " + texts(home));
		Host.openSettings(home);
		click(screen, "Choose local log folder");
		// The read and write grant flags come back with the picked tree, in the same way as in
		// SettingsTest.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(LocalDocumentsProvider.install(dir)).addFlags(
						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		settle();
		click(screen, "Save pending log");
		final View message = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Empty texts are dropped so the printed message shows only the visible wording.
		System.out.println("Message: " + texts(message).stream().filter(text -> !text.isEmpty()).toList());
		// OK dismisses the message, and Back then leaves settings, so the next printout shows the
		// log itself.
		click(message, "OK");
		click(screen, "Back");
		System.out.println("Log: " + texts(home));
		System.out.println("Log folder " + dir + ": " + String.join(", ", dir.list()));
		// Under the NATIVE graphics mode the decor view draws real pixels into this bitmap. For
		// PNG output the quality argument is ignored.
		final Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start/screen.png");
	}
}
