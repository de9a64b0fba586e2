/*
 * Drives the main catalog table activity under Robolectric: starting it, reading the laid-out
 * table through Launch.rows, tapping cells, opening menu dialogs and round-tripping through the
 * settings activity. Static helpers write preferences and owned coins straight into
 * SharedPreferences and the my table, and the other test classes import them. After a UI action
 * the helpers idle the main looper, so posted work and dialogs appear before the checks.
 */
package com.pelmeno.ussrcoinvalues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FamilyTableTest {

	/**
	 * Creates, resumes and shows the activity, then runs what it posted to the main looper so the
	 * table is built before any check.
	 */
	static FamilyTable start() {
		FamilyTable activity = Robolectric.buildActivity(FamilyTable.class).setup().visible().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * commit writes synchronously, so an activity or DBHelper created next sees the value.
	 */
	static void setPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String rows(Activity activity) {
		return Launch.rows((ViewGroup) activity.findViewById(R.id.table));
	}

	/**
	 * Marks a coin owned straight in the database, bypassing the table and its lock; the screen
	 * only shows it after the table reloads.
	 */
	static void own(String year, String nominal) {
		new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("insert into my (year, nominal, coin_exists) values (?, ?, 1)", new Object[] {year, nominal});
	}

	/**
	 * Counts the rows of the my table, one per owned coin.
	 */
	static long owned() {
		return DatabaseUtils.queryNumEntries(new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), "my");
	}

	/** The table's body cell of that year and nominal, found by the tag the adapter gives it. */
	@SuppressWarnings("unchecked")
	static View cell(Activity activity, String year, int nominal) {
		ViewGroup table = activity.findViewById(R.id.table);
		for (int i = 0; i < table.getChildCount(); i++) {
			// Body cells carry an Object[] tag whose first element is the row's map with "year"
			// and whose third is the nominal as a string; cells with no tag or a null first
			// element are skipped.
			Object[] tag = (Object[]) table.getChildAt(i).getTag();
			if (tag != null && tag[0] != null && year.equals(((Map<String, Object>) tag[0]).get("year"))
					&& tag[2].equals(String.valueOf(nominal))) {
				return table.getChildAt(i);
			}
		}
		throw new AssertionError("no cell " + year + "/" + nominal);
	}

	/**
	 * Picks the options item and returns the newest dialog, which is an earlier one if the item
	 * opens none.
	 */
	static AlertDialog menuDialog(Activity activity, int menuId) {
		shadowOf(activity).clickMenuItem(menuId);
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * The table starts settings for a result; the captured intent builds that activity as the
	 * system would.
	 */
	static UserSettingActivity openSettings(FamilyTable activity) {
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(UserSettingActivity.class, intent).setup().get();
	}

	static void back(FamilyTable activity, UserSettingActivity settings) {
		// Hands the settings' result code and data back to the table as its activity result,
		// passing the settings' own intent to match the request.
		shadowOf(activity).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		idle();
	}

	/** Clicks the preference as a user does, through the settings list. */
	static void click(UserSettingActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares by identity, so the adapter item must be the very Preference object that
			// the key finds.
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
			}
		}
		idle();
	}

	@Test
	public void startShowsCatalogFromAssets() {
		FamilyTable activity = start();
		// 70 coin rows under catalog '0' are loaded from the bundled assets on first start.
		assertEquals(70, DatabaseUtils.queryNumEntries(new DBHelper(activity).getReadableDatabase(), "coins", "catalog = '0'"));
		// With no Catalog preference, the catalog shown is not catalog "0", which is Russian Coin.
		assertEquals("Conros", text(activity, R.id.tvUpStatCatalog));
		assertEquals("0", text(activity, R.id.tvUpStatCoins));
		String rows = rows(activity);
		// The RSFSR period header row has empty cells; a dash marks a nominal with no value, and
		// values carry the rouble suffix.
		assertTrue(rows, rows.startsWith("Year | ½ kop | 1 kop | 2 kop | 3 kop | 5 kop | 10 kop | 15 kop | 20 kop | 50 kop | 1 rub\n"
				+ "1921-1923 RSFSR |  |  |  |  |  |  |  |  |  | \n"
				+ "1921 | - | - | - | - | - | 120р. | 150р. | 180р. | 900р. | 2800р.\n"));
		assertTrue(rows, rows.contains("\n1961 | - | номинал | номинал |"));
	}

	@Test
	public void startShowsChosenCatalogInChosenCurrency() {
		setPref("Currency", "USD");
		// Both preferences are written before start, so the first build already uses them and the
		// Russian words are shown in English.
		setPref("Catalog", "0");
		FamilyTable activity = start();
		assertEquals("Russian Coin", text(activity, R.id.tvUpStatCatalog));
		String rows = rows(activity);
		assertTrue(rows, rows.contains("\n1921 | - | - | - | - | - | $3.75 | $4.69 | $5.63 | $28.13 | $78.13\n"));
		assertTrue(rows, rows.contains("\n1958 | - | R | - |"));
		assertTrue(rows, rows.contains("\n1961 | - | nominal |"));
	}

	/** Rows go period by period; a period without years keeps its header row, with no years. */
	@Test
	public void tableWalksPeriodHeadersAndYears() {
		FamilyTable activity = start();
		// A second adapter on the same activity lets the test ask for row texts and view types
		// directly, without the laid-out table.
		FamilyTable.FamilyCoinageAdapter adapter = activity.new FamilyCoinageAdapter(activity);
		ViewGroup table = activity.findViewById(R.id.table);
		String[] expected = {"1921-1923 RSFSR", "1921", "1922", "1923", "1924-1925", "1924", "1925", "1926-1934", "1926",
				"1928", "1935-1957", "1936", "1946", "1958", "1961-1991", "1961", "1970", "1991 State Bank", "1991Л",
				"1991М", "Jubilee roubles", "1965", "1967"};
		// These are the indexes of the period header rows in expected; 1958 and 1961-1991 sit
		// together because no year rows follow the 1958 header.
		List<Integer> headers = Arrays.asList(0, 4, 7, 10, 13, 14, 17, 20);
		assertEquals(expected.length, adapter.getRowCount());
		for (int row = 0; row < expected.length; row++) {
			View first = adapter.getView(row, -1, null, table);
			assertEquals(expected[row], ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
			// In column 0 a period header has view type 4 and a year row has view type 3.
			assertEquals(expected[row], headers.contains(row) ? 4 : 3, adapter.getItemViewType(row, 0));
		}
	}

	/** A shorter Filter changes only its leading periods; the others stay enabled. */
	@Test
	public void filterPreferenceLeavesOutDisabledPeriods() {
		// "0101" covers only the first four periods: the first and third (1921-1923 RSFSR,
		// 1926-1934) are off and the second and fourth are on, while every later period stays on
		// because the string ends there.
		setPref("Filter", "0101");
		String rows = rows(start());
		assertFalse(rows, rows.contains("RSFSR") || rows.contains("1926"));
		assertTrue(rows, rows.contains("\n1924-1925 |  |") && rows.contains("\n1924 |") && rows.contains("\n1936 |"));
		// The 1958 header stays although it has no years, and the jubilee rouble of 1967 is still
		// the last row.
		assertTrue(rows, rows.contains("\n1958 |  |") && rows.endsWith("\n1967 | - | - | - | - | - | - | - | - | - | 40р.\n"));
	}

	@Test
	public void lockButtonTogglesLock() {
		// The table starts locked, so the first click unlocks it and the second locks it again;
		// each switch changes the icon and shows a toast.
		FamilyTable activity = start();
		ImageButton lock = activity.findViewById(R.id.bnLockTable);
		lock.performClick();
		assertFalse(activity.IsLocked);
		assertEquals(R.drawable.ic_lock_open, shadowOf(lock.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.msg_table_is_unlocked), ShadowToast.getTextOfLatestToast());
		lock.performClick();
		assertTrue(activity.IsLocked);
		assertEquals(R.drawable.ic_lock, shadowOf(lock.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.msg_table_is_locked), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapMarksCoinOnlyWhenUnlocked() {
		FamilyTable activity = start();
		// Nominal 9 is the 1 rub column; while the table is locked the tap changes nothing.
		cell(activity, "1921", 9).performClick();
		assertEquals(0, owned());

		activity.findViewById(R.id.bnLockTable).performClick();
		View coin = cell(activity, "1921", 9);
		coin.performClick();
		assertEquals(1, owned());
		assertEquals("1", text(activity, R.id.tvUpStatCoins));
		// The statistics bar shows the coin's catalog value, 2800р., as the total for the single
		// owned coin.
		assertEquals("2800р.", text(activity, R.id.tvUpStatValue));
		// The background of the same view changes on marking and changes back on unmarking, so the
		// cell is updated in place.
		assertEquals(0xFF81C784, ((ColorDrawable) coin.getBackground()).getColor());

		coin.performClick();
		assertEquals(0, owned());
		assertEquals("0", text(activity, R.id.tvUpStatCoins));
		assertEquals(0xFFE0E0E0, ((ColorDrawable) coin.getBackground()).getColor());
	}

	@Test
	public void longPressFindsCoinOnMarketplace() {
		FamilyTable activity = start();
		cell(activity, "1991Л", 8).performLongClick();
		idle();
		// The long press opens a context menu dialog, and picking the marketplace item starts a
		// VIEW intent.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(FamilyTable._CONTEXTMENU_FINDCOIN_MOLOTOK);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The search address is the molotok entry at the nominal's index (8) followed by the year
		// without its letter: "1991Л" gives "1991".
		assertEquals(Uri.parse(activity.getResources().getStringArray(R.array.molotok)[8] + "1991"), intent.getData());
	}

	@Test
	public void filterDialogSavesAndRebuilds() {
		FamilyTable activity = start();
		AlertDialog dialog = menuDialog(activity, R.id.menu_filter);
		// Periods start enabled; tapping periods 1 to 7 disables them and leaves period 0 on.
		for (int period = 1; period < 8; period++) {
			// The period's row comes into view (the list binds its tick then), and is tapped.
			View item = dialog.getListView().getAdapter().getView(period, null, dialog.getListView());
			dialog.getListView().performItemClick(item, period, period);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The Filter string holds one character per period, eight in all.
		assertEquals("10000000", PreferenceManager.getDefaultSharedPreferences(activity).getString("Filter", ""));
		// Five lines are left: the column headers, the RSFSR header, and the years 1921, 1922 and
		// 1923.
		assertEquals(5, rows(activity).split("\n").length);
	}

	@Test
	public void statisticShowsOwnedCoins() {
		setPref("Catalog", "0");
		FamilyTable activity = start();
		activity.findViewById(R.id.bnLockTable).performClick();
		// Owns the 1958 coin of nominal 5 under catalog "0"; the statistic dialog then reports 1
		// coin worth 50000р.
		cell(activity, "1958", 5).performClick();
		menuDialog(activity, R.id.menu_statistic);
		String shown = "";
		for (int i = 0; i < activity.vDlgStat.getChildCount(); i++) {
			shown += ((TextView) activity.vDlgStat.getChildAt(i)).getText() + "\n";
		}
		assertTrue(shown, shown.contains("Coins:  1") && shown.contains("Value: 50000р."));
	}

	@Test
	public void aboutShowsVersion() {
		AlertDialog dialog = menuDialog(start(), R.id.menu_about);
		assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.tvDlgAboutVersion)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.tvDlgAboutSite)).getText().toString().startsWith("http"));
	}

	@Test
	public void settingsResultRebuildsTableWhenNeeded() {
		FamilyTable activity = start();
		// The coin is inserted behind the activity's back, so the count shows whether the table
		// was rebuilt.
		own("1921", "9");
		// Returning without any change leaves the table as built, still counting 0.
		back(activity, openSettings(activity));
		assertEquals("0", text(activity, R.id.tvUpStatCoins));

		UserSettingActivity settings = openSettings(activity);
		((ListPreference) settings.findPreference("Currency")).setValue("EUR");
		// After the currency change the table reloads: the inserted coin is counted and its value
		// is shown in euros.
		back(activity, settings);
		assertEquals("1", text(activity, R.id.tvUpStatCoins));
		assertEquals("€66.67", text(activity, R.id.tvUpStatValue));

		own("1922", "9");
		settings = openSettings(activity);
		// An explicit RESULT_OK also makes the table reload, so it picks up the 1922 coin.
		settings.setResult(Activity.RESULT_OK);
		back(activity, settings);
		assertEquals("2", text(activity, R.id.tvUpStatCoins));
	}

	@Test
	public void adBannerShowsWhenNoAdsNotBought() {
		// The banner shows "Ad" while no-ads has not been bought.
		View ad = start().findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals("Ad", ((TextView) ad).getText().toString());
	}

	@Test
	public void noAdsClickStartsPurchaseOrSaysAlreadyBought() {
		FamilyTable activity = start();
		UserSettingActivity settings = openSettings(activity);
		// Clicking the no-ads preference finishes settings, handing the choice back to the table.
		click(settings, "noads");
		assertTrue(settings.isFinishing());
		back(activity, settings);
		assertFalse(activity.NoAdsEnabled);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals(null, ShadowAlertDialog.getLatestDialog());

		// Delivering the same result again with NoAdsEnabled set shows the already-bought message.
		activity.NoAdsEnabled = true;
		back(activity, settings);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains(activity.getString(R.string.msg_noads_already_bought)));
	}
}
