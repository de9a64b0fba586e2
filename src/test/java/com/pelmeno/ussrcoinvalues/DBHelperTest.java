/*
 * Checks DBHelper's value formatting and its CSV export and import against the app database under
 * Robolectric, seeding owned coins through FamilyTableTest's helpers.
 */
package com.pelmeno.ussrcoinvalues;

import static com.pelmeno.ussrcoinvalues.FamilyTableTest.own;
import static com.pelmeno.ussrcoinvalues.FamilyTableTest.setPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	/**
	 * Gives a fresh helper on the test application; the tests make new ones after changing
	 * preferences or data instead of reusing one.
	 */
	static DBHelper helper() {
		return new DBHelper(RuntimeEnvironment.getApplication());
	}

	@Test
	public void locValueInRoubles() {
		DBHelper db = helper();
		// Null gives an empty string, and markers and plain words pass through unchanged in
		// roubles, while a number gets the rouble suffix.
		assertEquals("", db.getLocValue(null));
		assertEquals("-", db.getLocValue("-"));
		assertEquals("R", db.getLocValue("R"));
		assertEquals("номинал", db.getLocValue("номинал"));
		assertEquals("150р.", db.getLocValue("150"));
	}

	@Test
	public void locValueInOtherCurrencies() {
		// The preference is set before the helper is created; the EUR case builds another helper
		// for the same reason.
		setPref("Currency", "USD");
		DBHelper db = helper();
		assertEquals("$4.69", db.getLocValue("150"));
		assertEquals("nominal", db.getLocValue("номинал"));
		assertEquals("-", db.getLocValue("-"));
		assertEquals("abc", db.getLocValue("abc"));
		setPref("Currency", "EUR");
		assertEquals("€3.57", helper().getLocValue("150"));
	}

	@Test
	public void csvRoundTripBringsOwnedCoinsBack() {
		DBHelper db = helper();
		own("1924", "0");
		own("1991Л", "8");
		String csv = db.MyCoinsToCSV();
		assertTrue(csv, csv.startsWith("Year;1/2 kop;1 kop;2 kop;3 kop;5 kop;10 kop;15 kop;20 kop;50 kop;1 rub;\n"));

		// This coin is added after the export, so its absence below shows that the import replaces
		// the owned coins rather than adding to them; an empty return means the import succeeded.
		own("1946", "1");
		assertEquals("", helper().MyCoinsFromCSV(csv));
		Cursor my = helper().getReadableDatabase().rawQuery("select year || '/' || nominal from my order by year", null);
		String owned = "";
		while (my.moveToNext()) {
			owned += my.getString(0) + " ";
		}
		assertEquals("1924/0 1991Л/8 ", owned);
	}
}
