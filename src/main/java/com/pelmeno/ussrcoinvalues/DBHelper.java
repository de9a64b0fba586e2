/*
 * Keeps an SQLite database of coin values alongside the user's own collection. The coins table is
 * rebuilt from two pipe-delimited asset files whenever the database is created or its version
 * rises, while the my table, which records owned coins by year and nominal, survives those
 * rebuilds. getLocValue turns a stored value into display text in the currency chosen in
 * preferences. SaveToSD/ReadFromSD and MyCoinsToCSV/MyCoinsFromCSV export and restore the my
 * table, each restore emptying my inside a transaction that commits only if no error was recorded.
 */
package com.pelmeno.ussrcoinvalues;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

	SharedPreferences sharedPref;
	/**
	 * Read once in the constructor, so a changed Currency preference only affects a DBHelper built
	 * afterwards; any value other than RUR, USD or EUR leaves numbers unconverted.
	 */
	String currency = "RUR";
	Context mContext;
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which reloads the coins table
	 * from the assets.
	 */
	static final int DB_VERSION = 2015042601;
	
	final String DATA_FILE_RUSSIAN_COIN = "russiancoin.txt";
	final String DATA_FILE_CONROS = "conros.txt";
	final String BACKUP_FILE_NAME = "ussrcoinvalues.txt";
	final String DROPBOX_FILE_NAME = "USSRCoinValues.csv";
	
	final String SQL_CREATE_COIN_VALUES = "create table if not exists coins " +
			"( catalog text NOT NULL, " +
			"year text NOT NULL, " +
			"coinage text NOT NULL, " +
			"nominal text NOT NULL, " +
			"val real NULL)";
	/**
	 * my has no key; its rows match coins by the same year and nominal text, and coin_exists holds
	 * 1 for an owned coin, as written by MyCoinsFromCSV and tested by MyCoinsToCSV.
	 */
	final String SQL_CREATE_MY_COINS = "create table if not exists my " +
			"( year text NOT NULL, " +
			"nominal text NOT NULL, " +
			"coin_exists int NULL, " +
			"coin_count integer DEFAULT 0, " +
			"coin_comment text, " +
			"is_favorite boolean DEFAULT false" +
			")";
	final String SQL_INSERT_COIN_VALUES = "INSERT INTO coins ( catalog, year, coinage, nominal, val) VALUES ( ?, ?, ?, ?, ? )";
	String sUSD = "";
	String sEUR = "";
	
	public DBHelper(Context context) {
		super(context, "ussrcoinvalues.db", null, DB_VERSION);
		mContext = context;
		sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		currency = sharedPref.getString("Currency", "RUR");
		sUSD = mContext.getResources().getString(R.string.USD);
		sEUR = mContext.getResources().getString(R.string.EUR);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("DBHelper", " --- onCreate database --- ");
		// fillData runs in one transaction, so an exception from a malformed asset line rolls back
		// every insert and propagates out of onCreate.
		db.beginTransaction();
		try {
		    fillData(db);
		    db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("DBHelper", " --- onUpgrade database --- ");
		if (oldVersion < newVersion) {
			db.beginTransaction();
			try {
			    fillData(db);
			    db.setTransactionSuccessful();
			} finally {
			    db.endTransaction();
			}
		}
	}

	/**
	 * Returns the non-blank lines of an asset read as CP1251; on an IOException it logs and
	 * returns the lines collected so far, possibly none, so a missing asset gives an empty catalog
	 * rather than an error.
	 */
	private ArrayList<String> getData(String datafilename) {
		ArrayList<String> ret = new ArrayList<String>();
		try {
			InputStream is = mContext.getAssets().open(datafilename);
			InputStreamReader isr = new InputStreamReader(is, "CP1251");
			BufferedReader br = new BufferedReader(isr);
			String s = "";
			while ((s = br.readLine()) != null) {
				if (!s.trim().equals(""))
					ret.add(s);
			}
			br.close();
		} catch (IOException e) {
			Log.d("DBHelper", e.getMessage());
		}
		return ret;
	}
	
	private void fillData(SQLiteDatabase db) {
		// Only coins is dropped and my is created only if absent, so the user's collection
		// survives every rebuild.
		db.execSQL("drop table if exists coins");
		db.execSQL(SQL_CREATE_COIN_VALUES);
		db.execSQL(SQL_CREATE_MY_COINS);
		int i, j, k;
		String year, cng, nom, val;
		
		ArrayList<String> data = getData(DATA_FILE_RUSSIAN_COIN);
		// Each line is year|coinage|nominal|value, e.g. "1961|1|10|5" gives year 1961, coinage 1,
		// nominal 10, val 5; val takes the rest of the line, and a line with fewer than three
		// pipes makes substring throw.
		for (String s: data) {
			i = s.indexOf("|");
			j = s.indexOf("|", i + 1);
			k = s.indexOf("|", j + 1);
			
			year = s.substring(0, i);
			cng = s.substring(i + 1, j);
			nom = s.substring(j + 1, k);
			val = s.substring(k + 1);
			
			db.execSQL(SQL_INSERT_COIN_VALUES, 
					new String[] {"0", year, cng, nom, val}
			);
		}
		data = getData(DATA_FILE_CONROS);
		// Same layout as the first file, stored under catalog 1; MyCoinsToCSV reads only catalog
		// 0.
		for (String s: data) {
			i = s.indexOf("|");
			j = s.indexOf("|", i + 1);
			k = s.indexOf("|", j + 1);
			
			year = s.substring(0, i);
			cng = s.substring(i + 1, j);
			nom = s.substring(j + 1, k);
			val = s.substring(k + 1);
			
			db.execSQL(SQL_INSERT_COIN_VALUES, 
					new String[] {"1", year, cng, nom, val}
			);
		}
	}
	
	/**
	 * Null becomes empty; empty, "-" and "R" pass through; the word номинал stays for RUR and
	 * becomes "nominal" otherwise; for RUR any other value gets the suffix р.
	 */
	public String getLocValue(String sValue) {
		String sLocValue = sValue;
		
		if (sValue == null) {
			sLocValue = "";
		} else 
		if (((sValue.length() == 0) || 
				sValue.equals("-") ||
				sValue.equals("R"))) {
		} else 
		if (((sValue.length() != 0) &&
				(sValue.equals("номинал")))) {
			sLocValue = currency.equals("RUR") ? sLocValue : "nominal";
		} else 
		if (currency.equals("RUR")) {
			sLocValue += "р.";
		} else {
			// Other currencies divide the parsed number: "64" shows as the USD prefix plus 2.00
			// (64 / 32) or the EUR prefix plus 1.52 (64 / 42, formatted in the default locale); a
			// non-number is logged and returned unchanged.
			try {
				Double dLocValue = Double.parseDouble(sValue);
				if (currency.equals("USD")) sLocValue = sUSD + String.format("%.2f", dLocValue / 32D);
				if (currency.equals("EUR")) sLocValue = sEUR + String.format("%.2f", dLocValue / 42D);
			} catch (Exception e) {
				Log.d("ARLog", e.getMessage());
			}
		}
		return sLocValue;
	}

	/**
	 * Writes my to the external storage root as a signature line, a format line v1, the column
	 * names joined by |, then one line per row with NULL as empty; an empty table writes only the
	 * first two lines. Returns a localized success or error message.
	 */
	public String SaveToSD() {
		try {
            File sdcard = Environment.getExternalStorageDirectory();
            File file = new File(sdcard, BACKUP_FILE_NAME);
            if ((file.exists()) && (!file.delete())) {
                return mContext.getResources().getString(R.string.msg_file_cant_replaced);
            }
			file.createNewFile();

			FileOutputStream fOut = new FileOutputStream(file);
			// Uses the platform default charset, as does the FileReader in ReadFromSD.
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append("USSR Coin Values\n");
			myOutWriter.append("v1"+"\n");
			
			SQLiteDatabase db = getReadableDatabase();
		    Cursor cr = db.query("my", null, 
		    		null, 
		    		null, 
		    		null, 
		    		null, 
		    		null);
		    if (cr != null) {
		        if (cr.moveToFirst()) {
		            for (int i = 0; i < cr.getColumnCount(); i++) {
		            	if (i > 0) myOutWriter.append("|");
		            	myOutWriter.append(cr.getColumnName(i));
		            }
		            myOutWriter.append("\n");
		            do {
			            for (int i = 0; i < cr.getColumnCount(); i++) {
			            	if (i > 0) myOutWriter.append("|");
		            		myOutWriter.append(cr.isNull(i) ? "" : cr.getString(i));
			            }
			            myOutWriter.append("\n");
		            } while (cr.moveToNext());
		        }
		        cr.close();
		    }
		    db.close();
			
			myOutWriter.close();
			fOut.close();
		} catch (Exception e) {
			return mContext.getResources().getString(R.string.msg_err_occured, e.getMessage());
		} 
		
		
		return mContext.getResources().getString(R.string.msg_data_save_to_file, BACKUP_FILE_NAME);
	}

	public String ReadFromSD() {
		// Counts every line read, including the signature, version and header lines, so the number
		// of data rows is iRow - 3.
		int iRow = 0;
		String sError = null;
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			File file = new File(sdcard, BACKUP_FILE_NAME);
			if (!file.exists()) {
				return mContext.getResources().getString(R.string.msg_file_not_exists, BACKUP_FILE_NAME);
			}
			SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                try (BufferedReader br = new BufferedReader(new FileReader(file)))
                {
                    // The delete runs inside the transaction, so any error recorded in sError
                    // rolls back both it and the inserts, leaving the previous rows.
                    db.delete("my", null, null);
    				String line = "";
    				String[] fields = new String[]{};
    				while ((line = br.readLine()) != null) {
    					switch (iRow) {
    						case 0:
    						case 1:
    							// 1 строчка, сигнатура
    							// 2 строчка, версия формата
    							break;
    						case 2:
    							// 3 строчка, наименования полей
    			        	    fields = line.split("\\|");
    							break;
    						default:
    							// данные начиная с четвертой строчки
    			        	    String[] tokens = line.split("\\|");
    			        	    ContentValues initialValues = new ContentValues();
    			        	    // Tokens past the header columns are dropped, and a short line
    			        	    // leaves the missing columns at their defaults; one without a year
    			        	    // or nominal fails the whole restore. split also discards trailing
    			        	    // empty fields. An empty field, as SaveToSD writes NULL, reads as NULL.
    			        	    for (int j = 0; j < Math.min(tokens.length, fields.length); j++) {
    			        	    	initialValues.put(fields[j], tokens[j].length() == 0 ? null : tokens[j]);
    			        	    }
    			        	    db.insertOrThrow("my", null, initialValues);
    							break;
    					}
    					iRow++;
    				}
                }
                catch (FileNotFoundException e) {
        			sError = mContext.getResources().getString(R.string.msg_err_occured, e.getMessage());
                }
                catch (IOException e) {
        			sError = mContext.getResources().getString(R.string.msg_err_occured, e.getMessage());
                }
                catch (Exception e) {
        			sError = mContext.getResources().getString(R.string.msg_err_occured, e.getMessage());
                }
                if (sError == null) db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.close();
		} catch (Exception e) {
			return mContext.getResources().getString(R.string.msg_err_occured, e.getMessage());
		}
		if (sError != null) {
			return sError;
		}
		// A five-line file gives iRow 5, so the message adds a count of 2; with three or fewer
		// lines no count is shown.
		return mContext.getResources().getString(R.string.msg_data_read_from_file, BACKUP_FILE_NAME) + 
				(iRow > 3 ? "\n" + 
				mContext.getResources().getString(R.string.coin_set_count) + 
				String.valueOf(iRow - 3) : "");
	}

	/**
	 * Builds a semicolon grid from catalog 0: a header line, then one line per run of rows sharing
	 * coinage and year, with the year first and + or - per catalogued nominal; every cell, the
	 * last included, is followed by a semicolon.
	 */
	public String MyCoinsToCSV() {
		String Result = "";
		SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cr = db.rawQuery(
	            " select coins.coinage, coins.year, coins.nominal, coins.val, my.coin_exists" + 
	            " from coins left outer join my " +
	            " on coins.year = my.year and coins.nominal = my.nominal " +
	            " where catalog = ? " +
	            " order by coins.catalog, coins.coinage, coins.year", 
	            new String[] { "0" });
	    int curCoinage = -1;
	    String curYear = "";
	    String[] Headers = mContext.getResources().getStringArray(R.array.headers);
	    // Replaces the first character of the second header with 1/2.
	    Headers[1] = "1/2" + Headers[1].substring(1);
		String[] ret = new String[Headers.length];
	    if (cr != null) {
			try {
				for (int i = 0; i < ret.length; i++) {
					Result += Headers[i] + ";";
				}
				Result += "\n";
				if (cr.moveToFirst()) {
		            do {
		            	// Rows arrive sorted by coinage then year, so a change in either flushes
		            	// the finished line; curCoinage -1 means none is pending. With four
		            	// headers, rows (1, 1961, nominal 0, owned) and (1, 1961, nominal 2, not
		            	// owned) give 1961;+;;-;.
		            	if ((cr.getInt(0) != curCoinage) ||
		            			(!cr.getString(1).equals(curYear))) {
		    	            if (curCoinage > -1) {
		    					for (int i = 0; i < ret.length; i++) {
		    						Result += ret[i] + ";";
		    					}
		    					Result += "\n";
		    	            }
		    	            curCoinage = cr.getInt(0);
		    	            curYear = cr.getString(1);
		    	            ret[0] = curYear;
		    		        for (int i = 1; i < ret.length; i++) ret[i] = "";
		            	}
		            	if (cr.getString(4) != null && cr.getString(4).equals("1")) {
		            		// Column index is 1 + the nominal code, so the nominal must be an
		            		// integer below ret.length - 1, and column 0 holds the year.
		            		// MyCoinsFromCSV maps column j back to nominal j - 1.
		            		ret[1 + cr.getInt(2)] = "+";
		            	} else {
		            		// A coin with no matching my row gets null from the left join and is
		            		// shown as -.
		            		ret[1 + cr.getInt(2)] = "-";
		            	}
		            } while (cr.moveToNext());
					// The loop only flushes a line when the next group starts, so the last group
					// is written here.
					for (int i = 0; i < ret.length; i++) {
						Result += ret[i] + ";";
					}
					Result += "\n";
				}
			} catch (Exception e) {
				// Errors are logged and the text built so far is returned.
				Log.d("ARLog", e.getMessage());
			}
			cr.close();
	    }
	    return Result;	
	}

	/**
	 * Reverses MyCoinsToCSV: the header line is skipped, each line's first field is the year, and
	 * each + in column j inserts an owned coin with nominal j - 1; - and empty cells insert
	 * nothing. Coinage is not restored, so two lines with the same year both insert. Returns an
	 * empty string on success.
	 */
	public String MyCoinsFromCSV(String CSVStrings) {
		try {
			String sResult = "";
			SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
    			try {
                    db.delete("my", null, null);
	    			String[] strs = CSVStrings.split("\\\n");
	    			for (int i = 1; i < strs.length; i++) {
	    				String[] line = strs[i].split("\\;");
	    				for (int j = 1; j < line.length; j++) {
	    					if ((line[j] != null) && (line[j].equals("+"))) {
	        	    	    	ContentValues values = new ContentValues();
	        	    	    	values.put("year", line[0]);
	        	    	    	values.put("nominal", String.valueOf(j - 1));
	        	    	    	values.put("coin_exists", "1");
	        	            	// insert reports a failed row by returning -1 rather than
	        	            	// throwing, so such a row does not stop the commit.
	        	            	db.insert("my", null, values);
	    					}
	    				}
	    			}
    			} catch(Exception e) {
    				sResult = mContext.getResources().getString(R.string.msg_err_occured, e.getMessage());
    			}
                // Commits only when no error text was recorded; otherwise the delete of my is
                // rolled back as well.
                if (sResult.length() == 0) db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.close();
			return sResult;
		} catch(Exception e) {
			return mContext.getResources().getString(R.string.msg_err_occured, e.getMessage());
		}
	}
	
}
