/*
 * Exercises the settings screen opened from the catalog table: currency and catalog choices,
 * backup and restore through a text file on external storage, clearing, and CSV save and load
 * through the linked cloud folder. Each test starts from the table with coin 1921 of nominal 9
 * owned and the settings activity open. answer presses a button on the newest dialog, and cloud
 * names a file in the folder that the account manager links to.
 */
package com.pelmeno.ussrcoinvalues;

import static com.pelmeno.ussrcoinvalues.FamilyTableTest.click;
import static com.pelmeno.ussrcoinvalues.FamilyTableTest.idle;
import static com.pelmeno.ussrcoinvalues.FamilyTableTest.openSettings;
import static com.pelmeno.ussrcoinvalues.FamilyTableTest.own;
import static com.pelmeno.ussrcoinvalues.FamilyTableTest.owned;
import static com.pelmeno.ussrcoinvalues.FamilyTableTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UserSettingActivityTest {

	UserSettingActivity settings;
	File backup;

	@Before
	public void openFromCatalog() {
		FamilyTable table = start();
		own("1921", "9");
		settings = openSettings(table);
		// This is the fixed backup file that the save, read and clear actions use.
		backup = new File(Environment.getExternalStorageDirectory(), "ussrcoinvalues.txt");
	}

	AlertDialog answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	File cloud(String name) {
		// The app's files folder named Dropbox, where the linked account keeps its files.
		return new File(new File(settings.getFilesDir(), "Dropbox"), name);
	}

	@Test
	public void currencyAndCatalogSummariesShowChoice() {
		click(settings, "Currency");
		// Item 1 of the currency list is USD and item 0 of the catalog list is Russian Coin; each
		// summary shows the chosen entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("USD", settings.findPreference("Currency").getSummary());
		click(settings, "Catalog");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("Russian Coin", settings.findPreference("Catalog").getSummary());
	}

	@Test
	public void backupToSdCard() throws Exception {
		click(settings, "save_to_sd");
		assertEquals("My coins are saved to ussrcoinvalues.txt", ShadowToast.getTextOfLatestToast());
		// The fourth line holds the first coin, after the title, version and column-name lines.
		assertEquals("1921|9|1|0||0", Files.readAllLines(backup.toPath()).get(3));
	}

	@Test
	public void restoreFromSdCardReplacesMyCoins() throws Exception {
		click(settings, "read_from_sd");
		// Without a backup, reading reports the missing file and keeps the seeded coin.
		assertEquals("The file ussrcoinvalues.txt does not exist", ShadowToast.getTextOfLatestToast());
		assertEquals(1, owned());

		own("1922", "9");
		click(settings, "save_to_sd");
		new DBHelper(settings).getWritableDatabase().delete("my", "year = '1921'", null);
		own("1946", "1");
		// The file holds 1921 and 1922; restoring replaces the owned 1946 with them, giving 2
		// coins, both with no comment.
		click(settings, "read_from_sd");
		assertEquals("My coins are read from ussrcoinvalues.txt\nCoins: 2", ShadowToast.getTextOfLatestToast());
		assertEquals(2, owned());
		assertEquals(2, DatabaseUtils.queryNumEntries(new DBHelper(settings).getReadableDatabase(), "my", "coin_comment is null"));

		// A backup cut short fails to restore and leaves the collection as it was.
		Files.write(backup.toPath(), "USSR Coin Values\nv1\nyear|nominal|coin_exists\n1946|1|1\n1958\n".getBytes());
		click(settings, "read_from_sd");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("An error occurred: "));
		assertEquals(2, owned());
	}

	@Test
	public void clearWithBackup() throws Exception {
		click(settings, "clear_data");
		// Positive writes the backup before clearing, since the file still lists the coin.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, owned());
		// Four lines: three header lines and the single coin.
		assertEquals(4, Files.readAllLines(backup.toPath()).size());
		assertEquals("My coins are cleared", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearWithoutBackup() {
		click(settings, "clear_data");
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, owned());
		assertFalse(backup.exists());
	}

	@Test
	public void linkAndUnlinkCloudFolder() {
		assertTrue(settings.findPreference("link_to_dropbox").isEnabled());
		// Before linking only link is enabled, and tapping save shows no dialog.
		assertFalse(settings.findPreference("save_to_dropbox").isEnabled() || settings.findPreference("read_from_dropbox").isEnabled());
		click(settings, "save_to_dropbox");
		assertEquals(null, ShadowAlertDialog.getLatestDialog());

		click(settings, "link_to_dropbox");
		assertFalse(settings.findPreference("link_to_dropbox").isEnabled());
		assertTrue(settings.findPreference("save_to_dropbox").isEnabled() && settings.findPreference("read_from_dropbox").isEnabled()
				&& settings.findPreference("unlink_from_dropbox").isEnabled());

		click(settings, "unlink_from_dropbox");
		assertTrue(settings.findPreference("link_to_dropbox").isEnabled());
		assertFalse(settings.findPreference("save_to_dropbox").isEnabled() || settings.findPreference("unlink_from_dropbox").isEnabled());
	}

	@Test
	public void saveToCloudFolderReplacesFileOfSameName() throws Exception {
		click(settings, "link_to_dropbox");
		click(settings, "save_to_dropbox");
		ViewGroup custom = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
		// The file name field defaults to today's date.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today, ((EditText) custom.getChildAt(0)).getText().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("My coins are saved to Dropbox", ShadowToast.getTextOfLatestToast());
		// The export is in CP1251; the 1921 line has + under the owned 1 rub and - under the four
		// other nominals the year has values for.
		assertTrue(new String(Files.readAllBytes(cloud(today + ".csv").toPath()), "CP1251").contains("\n1921;;;;;;-;-;-;-;+;\n"));

		own("1922", "9");
		click(settings, "save_to_dropbox");
		answer(AlertDialog.BUTTON_POSITIVE);
		// Saving again under the same name replaces the file, which now lists 1922 too.
		assertTrue(new String(Files.readAllBytes(cloud(today + ".csv").toPath()), "CP1251").contains("\n1922;;;;;;-;-;-;-;+;\n"));
	}

	@Test
	public void readFromCloudFolderListsCsvFiles() throws Exception {
		click(settings, "link_to_dropbox");
		click(settings, "read_from_dropbox");
		// Negative skips the backup; with an empty folder no list is shown and "No files" appears.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("No files", ShadowToast.getTextOfLatestToast());

		// Fields follow the year in nominal order, so + in the second field owns 1946 of nominal 1
		// and + in the sixth owns 1991Л of nominal 5.
		Files.write(cloud("mine.csv").toPath(), "Year;\n1946;-;+;\n1991Л;-;-;-;-;-;+;\n".getBytes(Charset.forName("CP1251")));
		Files.write(cloud("notes.txt").toPath(), new byte[0]);
		click(settings, "read_from_dropbox");
		// Positive backs up to the SD-card file before the list is shown.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(backup.exists());
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, list.getListView().getAdapter().getCount());
		// Only .csv files are listed, without their extension.
		assertEquals("mine", list.getListView().getAdapter().getItem(0));
		shadowOf(list).clickOnItem(0);
		assertEquals("My coins are read from Dropbox", ShadowToast.getTextOfLatestToast());
		// Loading replaces the seeded 1921 coin with the two coins in the file.
		assertEquals(2, owned());
		assertEquals(1, DatabaseUtils.queryNumEntries(new DBHelper(settings).getReadableDatabase(), "my",
				"year = '1991Л' and nominal = '5'"));
	}
}
