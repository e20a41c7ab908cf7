/*
 * Checks backup, restore and the SD-card database option of the shopping list, driving the app
 * through App's helpers. Each test starts registered and with external storage mounted, and tests
 * that need another state change the prefs or the storage state after that. Results are read from
 * toasts, dialog text, the rows of the expandable list and the files on external storage. names
 * opens a database file directly, so a test can see what was written to each copy.
 */
package com.fendetro.tapshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/**
	 * Where backup is expected to write. Tests check that it exists, and one test makes it a
	 * directory so that restore has nothing it can open.
	 */
	private final File backup = new File(Environment.getExternalStorageDirectory(), "tapshopper/backup.db");

	@Before
	public void registeredWithAnSdCard() {
		// Registration is needed, or backup and restore show the limitation dialog instead of
		// running; limited clears it again.
		App.prefs().edit().putBoolean("authorized", true).commit();
		// noSdCardWritesNothing overrides this with MEDIA_REMOVED before it launches.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns the item names in _id order, joined by single spaces, for example "Milk Bread", or
	 * an empty string when there are no rows. The file is opened read-only, so the check leaves it
	 * as it was.
	 */
	private static String names(File db) {
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = copy.rawQuery("select item_name from items order by _id", null);
		StringBuilder names = new StringBuilder();
		while (c.moveToNext()) {
			names.append(names.length() > 0 ? " " : "").append(c.getString(0));
		}
		c.close();
		copy.close();
		return names.toString();
	}

	@Test
	public void restoreBringsBackWhatWasBackedUp() {
		ShoppingList list = App.list();
		App.add(list, "Milk", "1");

		App.menu(list, R.id.backup);
		assertEquals(App.string(R.string.msg_backup_success), App.toast());
		assertTrue(backup.exists());

		// Choice 8 in the item's action list deletes it, so the list is empty before restore runs.
		App.tap(list, 0, 0);
		App.choose(8);
		assertEquals("", App.rows(list, "item_name"));

		App.menu(list, R.id.restore);
		// Restore asks first, and the positive button confirms it.
		App.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(App.string(R.string.msg_restore_success), App.toast());
		assertEquals("Uncategorized: Milk", App.rows(list, "item_name"));
	}

	@Test
	public void aFailedRestoreLeavesTheDatabaseOpen() {
		ShoppingList list = App.list();
		App.add(list, "Milk", "1");
		// With a directory at the backup path, restore cannot succeed; the list must still read
		// Milk and accept Bread afterwards.
		assertTrue(backup.mkdirs());

		App.menu(list, R.id.restore);
		App.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Uncategorized: Milk", App.rows(list, "item_name"));
		App.add(list, "Bread", "1");
		assertEquals("Uncategorized: Milk, Bread", App.rows(list, "item_name"));
	}

	@Test
	public void noSdCardWritesNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShoppingList list = App.list();
		App.menu(list, R.id.backup);
		assertEquals(App.string(R.string.msg_missing_sd), App.toast());
		assertFalse(backup.exists());
	}

	@Test
	public void restoreWithNoBackupSaysSo() {
		ShoppingList list = App.list();
		App.menu(list, R.id.restore);
		App.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(App.string(R.string.msg_missing_backup), App.toast());
	}

	/** Unregistered, the menu item shows the limitation dialog, whose Upgrade opens Register. */
	private static void limited(Activity screen, int menu, int message) {
		// Clears registration so that the menu item takes the limitation path.
		App.prefs().edit().putBoolean("authorized", false).commit();
		App.menu(screen, menu);
		assertEquals(App.string(message), App.message());
		App.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Register.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unregisteredBackupAndRestoreOfferTheUpgrade() {
		TapShopper main = App.launch();
		// Backup is reached from the cart tab and restore from the history tab; neither may create
		// the backup file.
		limited(App.tab(main, "TAB_CART"), R.id.backup, R.string.msg_limitation_backup);
		limited(App.tab(main, "TAB_HISTORY"), R.id.restore, R.string.msg_limitation_restore);
		assertFalse(backup.exists());
	}

	@Test
	public void sdCardDatabaseIsCopiedOutAndUsedByTheNextScreen() {
		ShoppingList list = App.list();
		App.add(list, "Milk", "1");

		App.menu(list, R.id.settings);
		Settings settings = App.next(list);
		// Row 0 of Settings is General, and row 3 of General switches to the SD-card database,
		// which sets use_sdcard and shows the toast.
		App.row(settings, android.R.id.list, 0);
		General general = App.next(settings);
		App.row(general, R.id.lv_general, 3);
		assertTrue(App.prefs().getBoolean("use_sdcard", false));
		assertEquals(App.string(R.string.msg_external_use), App.toast());

		// A fresh launch must already show Milk, so switching copies the existing items to the
		// external file.
		ShoppingList next = App.list();
		assertEquals("Uncategorized: Milk", App.rows(next, "item_name"));
		App.add(next, "Bread", "1");

		// Bread is written only to the external copy, and the internal file keeps Milk alone.
		assertEquals("Milk Bread", names(new File(Environment.getExternalStorageDirectory(), "tapshopper/tapshop.db")));
		assertEquals("Milk", names(list.getDatabasePath("tapshop.db")));
	}
}
