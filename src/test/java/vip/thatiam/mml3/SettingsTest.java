/*
 * Drives the settings screen of MainActivity by clicking views by their labels: display options,
 * the folder picker, log limits, and buttons that open system screens. Before each test the log
 * folder is reset (dir), the home activity is built, and settings are opened. Folder picks are
 * answered with receiveResult, and LocalDocumentsProvider serves temporary directories as local
 * document trees.
 */
package vip.thatiam.mml3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vip.thatiam.mml3.Host.app;
import static vip.thatiam.mml3.Host.settle;
import static vip.thatiam.mml3.Host.texts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import vip.thatiam.mml3.host.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private File dir;
	private ActivityController<MainActivity> home;

	@Before
	public void openSettings() throws Exception {
		dir = Host.fresh();
		home = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		Host.openSettings(home.get());
	}

	/**
	 * Finds the view with this label in the activity's window and clicks it.
	 */
	private void click(final String label) throws Exception {
		Host.click(home.get().getWindow().getDecorView(), label);
	}

	/**
	 * Gives the view tree of the dialog shown last, which the tests use for message text and for
	 * the limits form.
	 */
	private static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/**
	 * Formats the next started intent as "action data". A missing data Uri prints as null.
	 */
	private String nextStarted() {
		final Intent next = shadowOf(home.get()).getNextStartedActivity();
		return next.getAction() + " " + next.getData();
	}

	@Test
	public void displaySettingsAreSaved() throws Exception {
		click("Invert colors");
		click("Larger");
		assertTrue(Logger.get(app()).prefs.getBoolean("inverse", false));
		// Pressing "Larger" once is expected to give a text size of 17 sp.
		assertTrue(texts(home.get()).contains("Text size: 17 sp"));
	}

	@Test
	public void folderPickerKeepsOnlyALocalTree() throws Exception {
		click("Choose local log folder");
		final Intent picker = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		final int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
		// A tree from another authority is refused, and the message below is shown in a dialog.
		shadowOf(home.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().addFlags(grants)
				.setData(Uri.parse("content://com.example.cloud/tree/root%3A")));
		assertTrue(texts(dialog()).contains(
				"Choose a folder on local device storage or SD card, not a cloud provider."));
		final File other = Files.createTempDirectory("mml-other").toFile();
		// install() serves the temporary directory as a tree under the external-storage documents
		// authority, and the picker accepts that tree.
		final Uri tree = LocalDocumentsProvider.install(other);
		shadowOf(home.get()).receiveResult(picker, Activity.RESULT_OK,
				new Intent().addFlags(grants).setData(tree));
		settle();
		// The accepted tree Uri is stored in the "folder" preference as a string.
		assertEquals(tree.toString(), Logger.get(app()).prefs.getString("folder", ""));
		click("Save pending log");
		assertTrue(texts(dialog()).contains("Pending log saved."));
		// After the save, the first folder and the new one each hold a single file with one
		// SESSION row.
		assertEquals(1, sessions(dir));
		assertEquals(1, sessions(other));
	}

	/**
	 * Requires exactly one file in the folder and counts the lines in it that carry the SESSION
	 * type.
	 */
	private static long sessions(final File folder) throws Exception {
		assertEquals(1, folder.list().length);
		return Files.readAllLines(folder.listFiles()[0].toPath()).stream()
				.filter(line -> line.contains("\tSESSION\t")).count();
	}

	@Test
	public void aNewFolderTakesTheRowsThatAGoneFolderCannot() throws Exception {
		// The current folder is deleted before a new one is picked. The expected count of two
		// SESSION rows shows that the new folder received the rows the gone folder could not take.
		assertTrue(dir.delete());
		click("Choose local log folder");
		final File other = Files.createTempDirectory("mml-other").toFile();
		shadowOf(home.get()).receiveResult(shadowOf(home.get()).getNextStartedActivity(),
				Activity.RESULT_OK, new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
						.setData(LocalDocumentsProvider.install(other)));
		settle();
		click("Save pending log");
		assertTrue(texts(dialog()).contains("Pending log saved."));
		assertEquals(2, sessions(other));
	}

	@Test
	public void limitsAreCheckedConfirmedAndApplied() throws Exception {
		// Places a 2 MiB file (2 << 20 = 2,097,152 bytes) in the folder. It has a name that
		// Retention manages, so a 1 MiB total limit must remove it.
		final String old = Retention.fileName(Retention.sessionName(java.time.Instant.EPOCH), 1);
		Files.write(new File(dir, old).toPath(), new byte[2 << 20]);
		click("Log limits");
		final View limits = dialog();
		// The first EditText in the form is the memory field. Leaving it empty must fail, since
		// only the disk limits accept 0 for Unlimited.
		final EditText memory = Host.find(limits, EditText.class, null);
		memory.setText("");
		Host.click(limits, "Save limits");
		assertTrue(texts(dialog()).contains("Enter whole numbers in the displayed ranges. "
				+ "Only disk limits allow 0 for Unlimited."));
		memory.setText("64");
		// The field four children after memory gets the value 1. The later check that total_mib
		// equals 1 shows that this field is the total limit.
		final android.view.ViewGroup form = (android.view.ViewGroup) memory.getParent();
		((EditText) form.getChildAt(form.indexOfChild(memory) + 4)).setText("1");
		Host.click(limits, "Save limits");
		// Saving opens a confirmation dialog, and the limits are applied only through its positive
		// button.
		final Dialog confirm = ShadowDialog.getLatestDialog();
		((android.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(1, Logger.get(app()).prefs.getInt("total_mib", 0));
		// The folder is empty afterwards because the 2 MiB file is over the 1 MiB total.
		assertArrayEquals(new String[0], dir.list());
	}

	@Test
	public void permissionAndHomeButtonsOpenTheirSystemScreens() throws Exception {
		click("Notification access");
		// Notification access opens the listener settings screen, with no data Uri.
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS null", nextStarted());
		click("System brightness permission");
		// The write-settings screen is opened with a package: Uri naming the app.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:vip.thatiam.mml",
				nextStarted());
		click("Reminder notification permission");
		// The reminder permission is asked for with a runtime permission request, not through a
		// settings screen.
		assertEquals("android.permission.POST_NOTIFICATIONS",
				shadowOf(home.get()).getLastRequestedPermission().requestedPermissions[0]);
		click("Use MML as home screen");
		assertEquals(Settings.ACTION_HOME_SETTINGS + " null", nextStarted());
	}
}
