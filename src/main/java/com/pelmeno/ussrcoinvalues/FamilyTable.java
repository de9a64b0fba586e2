/*
 * Shows a table of coin values grouped by year period, lets the user mark which coins they own,
 * and offers a paid option to hide ads. The table is built by FamilyCoinageAdapter: its
 * constructor reads the coins table for the current catalog and filter, groups rows into one
 * CoinageTypes per enabled period, and loads a second list with owned flags for cell lookup. Table
 * rows are laid out as a period header row followed by that period's year rows; isFamily,
 * getFamily and getYear map a flat row number back onto that layout. Preferences hold the
 * currency, catalog and period filter, and onResetTableFix rebuilds the adapter whenever they
 * change. In-app billing runs asynchronously: setup, then an inventory query that sets
 * NoAdsEnabled and shows or hides the ad view.
 */
package com.pelmeno.ussrcoinvalues;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeno.ussrcoinvalues.util.IabHelper;
import com.pelmeno.ussrcoinvalues.util.IabResult;
import com.pelmeno.ussrcoinvalues.util.Inventory;
import com.pelmeno.ussrcoinvalues.util.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyTable extends Activity {
	
	
	
	/**
	 * When true, tapping a body cell does not change the owned records; the lock button flips it
	 * and swaps its icon.
	 */
	public Boolean IsLocked = true;
	/**
	 * Filled by a body cell's context-menu listener and read by onContextItemSelected, so it
	 * always describes the cell most recently long-pressed.
	 */
	private ActiveCell activecell = new ActiveCell(); 
	/**
	 * Request code that marks results coming back from UserSettingActivity in onActivityResult.
	 */
	protected static int USER_SETTINGS_REQUEST = 100;
	/**
	 * Placeholder for cells with no value; getBody compares against it to decide whether a cell
	 * gets a lookup, click handler and context menu.
	 */
	public final String empty_cell = "-";
	/**
	 * Currency and catalog as read at the last table rebuild; onActivityResult compares them with
	 * the stored preferences to detect a change.
	 */
	private String currency = "";
	/**
	 * Kept as a string because it is passed as a query argument, concatenated into SQL, matched
	 * against the catalog column and parsed as an index into pref_catalog_list.
	 */
	private String current_catalog = "1";
	static final String LOG_TAG = "ARLog";  
	
	
	// default test banner
	  AdView adView;
	  AdRequest adRequest;

	LinearLayout vDlgAbout;
	LinearLayout vDlgStat;	   
	
	/**
	 * Which of the eight year periods are shown; read from preferences on each rebuild and edited
	 * in place by the filter dialog.
	 */
	CoinageFilter coinageFilter;

	

    // In-App Purchase
    static final int RC_REQUEST = 10001;
    /**
     * Product id whose presence in the billing inventory means ads are hidden.
     */
    static final String SKU_NOADS = "noads";
    IabHelper mHelper;
    
    /**
     * Default shared preferences, assigned in onResetTableFix; the filter dialog and
     * onActivityResult use it later, so onResetTableFix must have run first (onCreate does this).
     */
    SharedPreferences preferences;
	
	
	 /**
	  * Nominal index and four-character year used to build the search URLs.
	  */
	 private class ActiveCell {
		 int nominal;
		 String year;
	 }

	// menu const
	 final int MENU_READ_EBAY = 0;
	//
	 Boolean NoAdsEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.table);
		coinageFilter = new CoinageFilter();
		
		// Each tap toggles IsLocked and shows a short toast with the new state.
		ImageButton bnLockTable = (ImageButton) findViewById(R.id.bnLockTable);
		bnLockTable.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				IsLocked = !IsLocked;
				((ImageButton) v).setImageResource(IsLocked ? R.drawable.ic_lock : R.drawable.ic_lock_open);
				Toast.makeText(v.getContext(), getResources().getString(IsLocked ? R.string.msg_table_is_locked : R.string.msg_table_is_unlocked), Toast.LENGTH_SHORT).show();
								
			}
		});


		// Requests test ads for the emulator and one named test device.
		adView = (AdView)this.findViewById(R.id.adView);
		adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR) //testDevice in emulator
				  .addTestDevice("TEST_DEVICE_ID") //testDevice in terminal
				  .build();
		// Runs before loadAd; since NoAdsEnabled starts true, updateAdsUi hides the ad view here
		// until the inventory query decides otherwise.
		onResetTableFix();
		adView.loadAd(adRequest);
		
        /* base64EncodedPublicKey is the app's public key (a
         * Base64-encoded RSA public key) used to verify purchase signatures.
         */
        String base64EncodedPublicKey = 
        		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAt+mPMEQs7tlMUnhLir+yGro"
        		+"S2JSVjFLjRBOqYMnPto2oircUf/R4zANIvIEer4GAtcN8pfVjPu8h9tkTNzwRcKn1i"
        		+"pn4utH7Ham7zSGfh3JWbcgxenBTY8orIpVZ+66uY68j36obXJWRFJy3v6hzeWvreUq"
        		+"MlVECfOy74lXkDii1dF9SmjAUygUx7UeowVkcmu8K62Kn577FaLis56+nuV8vUAA3Z"
        		+"zGVu06qXuSfynr0R6ueHMLtPq2giX1jfWuWr6lJ5T/Ch4L7pvOr8B9U7X1M+q5rk+v"
        		+"rBPkdloSMMKyL1ulLY30dtG++bo+UAAgn5e+Du6CGkP2HVxHLL7GzQwIDAQAB";
        
            

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(LOG_TAG, "Creating IAB helper.");
        // The helper verifies purchase signatures with the key above; it is disposed in onDestroy.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(LOG_TAG, "Starting setup.");
        try {
        	// Setup completes later on a callback; only after a successful setup is the inventory
        	// queried, so a failed setup leaves NoAdsEnabled at its initial value.
        	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        		public void onIabSetupFinished(IabResult result) {
        			Log.d(LOG_TAG, "Setup finished.");

        			if (!result.isSuccess()) {
        				return;
        			}

        			// IAB is fully set up. Now, let's get an inventory of stuff we own.
        			Log.d(LOG_TAG, "Setup successful. Querying inventory.");
        			mHelper.queryInventoryAsync(mGotInventoryListener);
        		}
        	});	
        } catch (Exception e) {
        	
		} 

    }
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs once the inventory query finishes; on failure it shows an error dialog and leaves
        // the ad state unchanged.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(LOG_TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                complain(getResources().getString(R.string.msg_fail_to_query) + result);
                return;
            }

            Log.d(LOG_TAG, "Query inventory was successful.");

            // Do we have the premium upgrade?
            Purchase noadsPurchase = inventory.getPurchase(SKU_NOADS);
            // Ads count as removed exactly when the inventory holds a purchase for SKU_NOADS.
            if (noadsPurchase != null) {
	            NoAdsEnabled = true;
            } else {
	            NoAdsEnabled = false;
            }
            Log.d(LOG_TAG, "NoAds " + (NoAdsEnabled ? "ENABLED" : "DISABLED"));
            
            // Applies the new flag to the ad view's visibility.
            updateAdsUi();
            setWaitScreen(false);
            Log.d(LOG_TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    /**
     * On failure only the wait screen is cleared; on success the flag is set to true only when the
     * purchased product is SKU_NOADS.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
		        setWaitScreen(false);
                return;
            }
            NoAdsEnabled = false;

            if (purchase.getSku().equals(SKU_NOADS)) {
                // bought the premium upgrade!
                Log.d(LOG_TAG, "Purchase is noads  upgrade. Congratulating user.");
                alert(getResources().getString(R.string.msg_thank_for_buy));
                NoAdsEnabled = true;
                updateAdsUi();
		        setWaitScreen(false);
            }

        }
    };

    /**
     * GONE removes the banner from layout entirely rather than just hiding it, so the table can
     * use the freed space.
     */
    public void updateAdsUi() {
    	findViewById(R.id.adView).setVisibility(NoAdsEnabled ? View.GONE: View.VISIBLE);
    }
    void setWaitScreen(boolean set) {
    }
    /**
     * Logs the message at error level and shows it in an alert prefixed with "Error: ".
     */
    void complain(String message) {
        Log.e(LOG_TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }
    /**
     * Plain modal message with a single OK button that just closes it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(LOG_TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
    /**
     * Reached from the settings screen result; if ads are already removed it only reports that,
     * otherwise it starts the purchase flow.
     */
    public void onNoAdsButtonClicked() {
        Log.d(LOG_TAG, "No Ads button clicked.");

        if (NoAdsEnabled) {
            complain(getResources().getString(R.string.msg_noads_already_bought));
            return;
        } else {
        	setWaitScreen(true);
            Log.d(LOG_TAG, "Launching purchase flow for gas.");
            // Empty developer payload is sent with the purchase request.
            String payload = "";
            try {
            	// Result comes back through mPurchaseFinishedListener; RC_REQUEST is the activity
            	// request code used for the billing screen.
            	mHelper.launchPurchaseFlow(this, SKU_NOADS, RC_REQUEST, mPurchaseFinishedListener, payload);
            } catch (Exception e) { }
        }

    }	 
    
    @Override
    public void onDestroy() {
    	 super.onDestroy();
         // Releases the billing service binding; the field is then cleared so later callbacks see
         // null.
         if (mHelper != null) {
            mHelper.dispose();
         }
         mHelper = null;
    }
   
	 
	
	@Override
	public void onPause() {
	  // Pauses the banner before the activity itself pauses; any exception is only logged.
	  try {
		    adView.pause();  		  
	  } catch (Exception e) {
		  Log.d(LOG_TAG, "Error on Pause: "+e.getMessage());
	  }
	  super.onPause();
	}
	@Override
	public void onResume() {
	  super.onResume();
	  try {
		     // Resumes the banner after the activity has resumed.
		     adView.resume();
	  } catch (Exception e) {
		  Log.d(LOG_TAG, "Error on Pause: "+e.getMessage());
	  }

	}
	/**
	 * Rebuilds the whole table: reloads currency, catalog and filter from preferences, then
	 * creates a fresh adapter, whose constructor does all database reads.
	 */
	public void onResetTableFix() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		currency = preferences.getString("Currency", "RUR");
		current_catalog = preferences.getString("Catalog", "1");
		// Must run before the adapter is created, because the adapter sizes its period list from
		// the filter.
		coinageFilter.read(preferences);
		
		TableFixHeaders tableFix = (TableFixHeaders) findViewById(R.id.table);
	
		try {
			// Any exception here leaves the previous adapter in place.
			BaseTableAdapter baseTableAdapter = new FamilyCoinageAdapter(this);
			tableFix.setAdapter(baseTableAdapter);
		} catch (Exception e) {
			
		}
		updateAdsUi();
		
	}

     
/****************************************************/	
/* ACTIVITY METHODS                                 */
/****************************************************/	
	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		
		// user setting activity 
	    if (requestCode == USER_SETTINGS_REQUEST) {
	    	
	    	// The settings screen asks for a purchase by returning extra "noadsclick" set to
	    	// "true"; other results skip the purchase.
	    	if ((resultCode == RESULT_OK) && (data != null) && 
	    		(data.getStringExtra("noadsclick") != null) &&
	    		data.getStringExtra("noadsclick").equals("true")	
	    			) {
	    		onNoAdsButtonClicked();
	    		
	    	}
	     	updateAdsUi();	    		
	    	
	    	// The table is rebuilt on any RESULT_OK, or when currency or catalog in storage
	    	// differs from the values in use.
	    	boolean needreset = resultCode == RESULT_OK ||
	    			!currency.equals(PreferenceManager.getDefaultSharedPreferences(this).getString("Currency", "RUR")) ||
	    			!current_catalog.equals(PreferenceManager.getDefaultSharedPreferences(this).getString("Catalog", "1")); 	    	
	    	// save current currency and catalog, and catch onload change... if any value is changed then reset table
	    	currency = preferences.getString("Currency", "RUR");
	    	current_catalog = PreferenceManager.getDefaultSharedPreferences(this).getString("Catalog", "1");
	    	
	    	if (needreset) {
	    		onResetTableFix();
	    	}
	    }
	}

/****************************************************/		
/*                  TABLE ADAPTER                   */
/****************************************************/		

 public  class FamilyCoinageAdapter extends BaseTableAdapter {
     /**
      * Display density, used to turn the dp sizes in getWidth and getHeight into pixels.
      */
     private final float density;
     /**
      * headers[0] labels the year column; headers[n+1] labels nominal n, so there are
      * headers.length - 1 nominal columns.
      */
     private final String[] headers;
     /**
      * One entry per enabled period, placed by zipindex so disabled periods leave no gaps.
      */
     private final CoinageTypes[] familys;
     /**
      * Total rows: one header row per period plus one row per distinct coinage and year.
      */
     private int _RowCount = 0;
     private int nominal_count;
     /**
      * Pixel-independent widths; index 0 is the year column at 117, and a nominal column stays 0
      * (hidden) unless some loaded row has a value for it, in which case it becomes 70.
      */
     private final int[] widths = new int[]{  117,	0, 0, 0, 0, 
    		 								  0, 0, 0, 0, 0, 
    		                                  0, 0, 0, 0, 0, 
    		                                  0, 0, 0
    		};
     
 	 /**
 	  * One map per coins row with catalog, coinage, year, nominal, localized value and owned flag,
 	  * searched by findCoin.
 	  */
 	 ArrayList<Map<String, Object>> yearData;
 	 Map<String, Object> m;
   
     public FamilyCoinageAdapter(Context context) {
     	headers = getResources().getStringArray(R.array.headers);
     	nominal_count = headers.length - 1;
     	String[] year_periods = getResources().getStringArray(R.array.year_period_list_descr);
     	// Array size equals the number of enabled periods; e.g. filter 10110000 gives 3 entries,
     	// for periods 0, 2 and 3 at slots 0, 1 and 2.
     	familys = new CoinageTypes[coinageFilter.size()];
     	for (int i=0; i < coinageFilter.length; i++) {
     		if (coinageFilter.aYearFilter[i]) {
     			familys[coinageFilter.zipindex(i)] = new CoinageTypes(year_periods[i]);
     		}
     	}
     	      	         	            
 		Log.d(LOG_TAG, "-- start read data --");
         density = context.getResources().getDisplayMetrics().density;
         DBHelper dbHelper = new DBHelper(context);
         SQLiteDatabase db = dbHelper.getWritableDatabase();
         
         // Rows come sorted by coinage then year, so all values for one coin row arrive together
         // and the loop below can group them in one pass.
         Cursor cRow = db.rawQuery("select coinage, year, nominal, val from coins where catalog = ?"
         		+ " and coinage in (" + coinageFilter.getWhere() + ")"
         		+ " order by coinage, year", 
         		new String[] {current_catalog});
         
         // -1 matches no coinage, so the first row always starts a new group and nothing is
         // flushed before it.
         int curCoinage = -1;
         String curYear = "";
         // Reused buffer for the coin row being built: slot 0 holds the year and slot n+1 holds
         // nominal n; Coinage copies it, so reuse is harmless.
         String[] ret = new String[nominal_count+1];
         int RowCount = 0;
         
         if(cRow != null) {
             try {
             	 	if (cRow.moveToFirst()) {
             	 		do {
             	 			
             	 			// A new coin row starts whenever coinage or year changes; e.g. rows
             	 			// (2,1961,0), (2,1961,3), (2,1962,0) give two rows, the first with
             	 			// nominals 0 and 3 filled.
             	 			if (cRow.getInt(0) != curCoinage || !cRow.getString(1).equals(curYear)) {
             	 				
             	 				RowCount += 1;
         	 					if (curCoinage != -1) {
         	 						// Flush the finished row into its period's list before the
         	 						// buffer is reset.
         	 						familys[coinageFilter.zipindex(curCoinage)].list.add(new Coinage(ret, nominal_count));
         	 					}	         	 				
             	 				curCoinage = cRow.getInt(0);
             	 				curYear = cRow.getString(1);
             	 				ret[0] = curYear;
             	 				for (int i=1; i < ret.length; i++) {
             	 					ret[i] = empty_cell;
             	 				}
         	 				} 
          	 				// Column 2 is the nominal index, shifted by one because slot 0 holds
          	 				// the year.
          	 				ret[cRow.getInt(2)+1] = dbHelper.getLocValue(cRow.getString(3));
         	 				// Reveals a nominal column the first time any row has a value for it.
         	 				if (widths[cRow.getInt(2)+1] == 0) { widths[cRow.getInt(2)+1] = 70;	};
         	 				
         	 			} 
             	 		while (cRow.moveToNext());
             	 		
         	 			// The loop only flushes on a change, so the last group is added here.
         	 			if (curCoinage != -1) {
         	 				familys[coinageFilter.zipindex(curCoinage)].list.add(new Coinage(ret, nominal_count));
         	 			}		            	 		
             	 		           	 		            	 		
             	 	}
             } catch (Exception e)  {
             	Log.d(LOG_TAG, e.getMessage());
             }

         }
         cRow.close();
         // Period header rows plus coin rows, matching the layout walked by isFamily and getYear.
         setRowCount(familys.length + RowCount);
  		Log.d(LOG_TAG, "-- зачитали данные в tableFix --");
	        
        /**************************************/
        /* read to array                      */
        /**************************************/         
        yearData = new ArrayList<Map<String, Object>>();
            // The catalog test sits in the join condition, so rows of every catalog are returned
            // and only current-catalog rows can carry coin_exists; findCoin filters on catalog.
            Cursor cAll = db.rawQuery(" select coins.catalog, coins.coinage, coins.year, coins.nominal, coins.val, my.coin_exists" +
                                      " from coins left outer join my " +
                                      " on coins.year = my.year and coins.nominal = my.nominal" +
                                      " and coins.catalog = "+current_catalog.toString()+" order by coins.catalog, coins.coinage, coins.year", 
                                      null);
            if (cAll != null) {
                if (cAll.moveToFirst()) {
                    do {
                        m = new HashMap<String, Object>();
                        m.put("catalog", cAll.getString(0));
                        m.put("coinage", cAll.getString(1));
                        m.put("year", cAll.getString(2));
                        m.put("nominal", cAll.getString(3));
                        // Stored already converted, like the table cells.
                        m.put("val", dbHelper.getLocValue(cAll.getString(4)));
                        m.put("coin_exists", cAll.getString(5));
                        yearData.add(m);
                    } while (cAll.moveToNext());
                } 
            } 	        


          
            cAll.close();	
    		Log.d(LOG_TAG, "-- забросили данные в массив --");
    		Log.d(LOG_TAG, "-- end read data --");
    		// Fills the count, total value and catalog name above the table; it closes the
    		// database it opens.
    		updateUpState(dbHelper);
			dbHelper.close();	    	            	 	
             	 	  
             	 	
     }
     
     /**
      * Owned coins are matched to coins rows on year and nominal within the current catalog; the
      * count and the sum of their values go to the two status views.
      */
     private void updateUpState(DBHelper dbh) {

    	 TextView tvUpStateCoins = (TextView) findViewById(R.id.tvUpStatCoins);
    	 TextView tvUpStateValue = (TextView) findViewById(R.id.tvUpStatValue);
    	 TextView tvUpStateCatalog = (TextView) findViewById(R.id.tvUpStatCatalog);

    	 SQLiteDatabase db = dbh.getReadableDatabase();
             
             try {
           	 	    Cursor cVal = db.rawQuery(" select count(coins.val), sum(coins.val) from my, coins " +
                                             " where coins.year = my.year and coins.nominal = my.nominal " +
                                             " and coins.catalog = "+current_catalog.toString()+" order by coins.catalog, coins.coinage, coins.year", null);

            	 	if (cVal.moveToFirst()) {

            	 		tvUpStateCoins.setText(cVal.getString(0));
            	 		tvUpStateValue.setText(dbh.getLocValue(cVal.getString(1)));
            	 		
            	 	} 
             	 		           	 	
            	 	try {
            	 		String[] aCatalog = getResources().getStringArray(R.array.pref_catalog_list);
            	 		// The catalog preference value is a numeric string that indexes
            	 		// pref_catalog_list; a parse or range error leaves the label unchanged.
            	 		String sCatalog = aCatalog[Integer.parseInt(current_catalog)];
            	 		tvUpStateCatalog.setText(sCatalog);            	
            	 	} catch (Exception e) { }
      	 		            	 	
             	 	cVal.close();           	 	
             } catch (Exception e)  { }
             db.close();       	 
     }
	 	
	 	 
         /**
          * Picks one of five views for the type from getItemViewType; row and column are -1 for
          * the header row and year column.
          */
         @Override
         public View getView(int row, int column, View convertView, ViewGroup parent) {

             final int itemType = getItemViewType(row, column);
             View view = null;
             switch (itemType) {
				case 0: view = getFirstHeader(row, column, convertView, parent);
						break;
				case 1: view = getHeader(row, column, convertView, parent);
						break;
				case 2: view = getFirstBody(row, column, convertView, parent);
						break;
				case 3: view = getBody(row, column, convertView, parent);
						break;
				case 4: view = getFamilyView(row, column, convertView, parent); 
						break;
				default:throw new RuntimeException("wtf?");
             }

             return view;
         }

         /**
          * Top-left corner cell, labelled with headers[0].
          */
         private View getFirstHeader(int row, int column,
                 View convertView, ViewGroup parent) {
             if (convertView == null) {
                 convertView = getLayoutInflater().inflate(R.layout.item_table_header_first, parent, false);
             }

             final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
             textView.setText(headers[0]);

             return convertView;
         }

         /**
          * Column header; column n shows headers[n+1] because headers[0] belongs to the corner.
          */
         private View getHeader(int row, int column,
                 View convertView, ViewGroup parent) {
             if (convertView == null) {
                 convertView = getLayoutInflater().inflate(R.layout.item_table_header, parent, false);
             }

             final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
             textView.setText(headers[column+1]);

             return convertView;
         }

         /**
          * Year column cell; column is -1 here, so data[0], the year, is shown, with alternating
          * backgrounds by row parity.
          */
         private View getFirstBody(int row, int column,
                 View convertView, ViewGroup parent) {
             if (convertView == null) {
                 convertView = getLayoutInflater().inflate(R.layout.item_table_first, parent, false);
             }

             final int mod = row % 2;
             convertView.setBackgroundResource(mod == 0 ? R.drawable.bg_table_color1 : R.drawable.bg_table_color2);

             final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
             textView.setText( getYear(row).data[column+1]);

             return convertView;
         }

         /**
          * Owned cells get the exists backgrounds; a cell counts as owned when its yearData entry
          * has coin_exists "1".
          */
         private View getBody(int row, int column, View convertView, ViewGroup parent) {
             Map<String, Object> m = null;
        	 boolean coin_exists = false;

        	 // A cell without a value gets no lookup, no click toggle and no context menu.
        	 if (!getYear(row).data[column + 1].equals(empty_cell)) {
        		 m = findCoin(row, column);
        		 if (m != null && m.get("coin_exists") != null && m.get("coin_exists").equals("1")) {
        			 coin_exists = true;
        		 }
        	 }

             if (convertView == null) {
                 convertView = getLayoutInflater().inflate(R.layout.item_table, parent, false);
             }

             final int mod = row % 2;
             if (coin_exists) {
            	 convertView.setBackgroundResource(mod == 0 ? R.drawable.bg_table_color_exists1 : R.drawable.bg_table_color_exists2);
             }
             else {
            	 convertView.setBackgroundResource(mod == 0 ? R.drawable.bg_table_color1 : R.drawable.bg_table_color2);
             }

             final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
             textView.setText(getYear(row).data[column+1]);
             // Tag carries the yearData map (null for empty cells) plus row and column as strings,
             // read back by the click and context-menu listeners.
             convertView.setTag(new Object[] {m, String.valueOf(row), String.valueOf(column)});
             
             // Listeners are set only on cells with a value; a recycled view that had them keeps
             // them, but its tag then holds a null map, so a click does nothing.
             if (!getYear(row).data[column + 1].equals(empty_cell)) {  
            	 convertView.setOnClickListener(new View.OnClickListener() {
	                 @Override
	                 public void onClick(View v) {
	                	 // The view's context is this activity, which gives access to the lock
	                	 // state.
	                	 FamilyTable ft = (FamilyTable) v.getContext();
	                	 // if unlocked
	                	 if (!ft.IsLocked) {
		                	 try {
		                		 Object[] o = (Object[])v.getTag();
		                		 int r=0, c=0;
		                		 Map<String, Object> m = null;
		                		 if (o != null) {
		                			 
		                			 m = (Map<String, Object>)o[0];
		                			 r = Integer.parseInt((String)o[1]);
		                			 c = Integer.parseInt((String)o[2]);
		                		 }
		                		 
			                	 if (m != null) {
			     	                 DBHelper dbHelper = new DBHelper(getBaseContext());
			     	                 SQLiteDatabase db = dbHelper.getWritableDatabase();
			     	                 // find key
			     	                 Cursor c1 = db.rawQuery("select * from my where year=? AND nominal=?", new String[] {(String)m.get("year"),(String)m.get("nominal")});
			     	                 	                  
			     	                 // Toggles ownership: an existing year and nominal record in
			     	                 // my is deleted and the cell repainted plain, otherwise one
			     	                 // is inserted with coin_exists 1 and the cell repainted as
			     	                 // owned.
			     	                 if (c1.getCount() > 0) { // coin exists
			    	                 	db.delete("my","year=? AND nominal=?", new String[] {(String)m.get("year"),(String)m.get("nominal")});
			    	                 	// The cached map is updated too, so the cell keeps its new
			    	                 	// colour when it is redrawn without a reload.
			    	                 	m.put("coin_exists", "0");
			    	                 	v.setBackgroundResource(r % 2 == 0 ? R.drawable.bg_table_color1 : R.drawable.bg_table_color2);
			     	                 }
			     	                 else {
			    	                 	m.put("coin_exists", "1");
			    	                 	db.execSQL("INSERT INTO my (year,nominal,coin_exists) values (?, ?, 1 ) ", new Object[] {m.get("year"), m.get("nominal")});
			    	                 	v.setBackgroundResource(r % 2 == 0 ? R.drawable.bg_table_color_exists1 : R.drawable.bg_table_color_exists2);			     	                 	
			     	                 }
			     	                 c1.close();
			     	                 
			     	                 // Refreshes the owned count and total value at once; its
			     	                 // database is closed there, and the helper after it.
			     	                 updateUpState(dbHelper);
			     	                 dbHelper.close();	                		 			                		 
			                	 }
			                	  
			                 
		                	 } catch (Exception e) {
		                		 
		                	 }
	                	 };
	                 	}
                 });
            	      
                 // Sets activecell from the tagged map and titles the menu with the nominal header
                 // and year.
                 convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						try {
       	                   menu.setHeaderTitle(getString(R.string.menu_find_title));

       	                   Object[] o = (Object[])v.getTag();
       	                   
       	                   if (o != null) {       	                   
       	                		 Map<String, Object> m = (Map<String, Object>)o[0];
       	                		 int r = Integer.parseInt((String)o[1]);
       	                		 int c = Integer.parseInt((String)o[2]);
       	                		 
       	                		 activecell.nominal = Integer.parseInt((String)m.get("nominal"));
       	                		 // Only the first four characters of the year are kept for the
       	                		 // search query.
       	                		 activecell.year = ((String)m.get("year")).substring(0, 4);
	                			 menu.setHeaderTitle(getString(R.string.menu_find_title)+" "+
	                					 headers[activecell.nominal + 1]+" "+ activecell.year);
       	                   }

       	                   // Item ids are the _CONTEXTMENU_ constants handled in
       	                   // onContextItemSelected.
       	                   menu.add(0, _CONTEXTMENU_FINDCOIN_EBAY, 0, getString(R.string.menu_find_ebay));
       	                   menu.add(0, _CONTEXTMENU_FINDCOIN_MESHOK, 1, getString(R.string.menu_find_meshok));
       	                   menu.add(0, _CONTEXTMENU_FINDCOIN_MOLOTOK, 2, getString(R.string.menu_find_molotok));
						} catch (Exception e) {
							
						}						
					}
                	 
                 });
             }

             return convertView;
         }

         /**
          * Period header row; only the year column shows the period name, the other cells stay
          * blank.
          */
         private View getFamilyView(int row, int column, View convertView, ViewGroup parent) {
             if (convertView == null) {
                 convertView = getLayoutInflater().inflate(R.layout.item_table_family, parent, false);
             }

             final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

             textView.setText(column == -1 ? getFamily(row).name : "");

             return convertView;
         }

         /**
          * Column -1 maps to widths[0]; e.g. 117 dp at density 1.5 gives 176 pixels after
          * rounding.
          */
         @Override
         public int getWidth(int column) {

             return Math.round(widths[column+1] * density);
         }

         /**
          * Header row is 35 dp and every other row 25 dp, rounded to pixels.
          */
         @Override
         public int getHeight(int row) {
             final int heightCoeff;
             if (row == -1) {
                 heightCoeff = 35;
             } else {
                 if(isFamily(row)) {
                	 heightCoeff = 25;
                 }
                 else {
                	 heightCoeff = 25;     
                 }
             }
             return Math.round(heightCoeff * density);
         }

         @Override
         public int getViewTypeCount() {
             return 5;
         }

         /**
          * Order matters: the header row is tested first, then period rows, which take precedence
          * over the year column so a period row spans every column.
          */
         @Override
         public int getItemViewType(int row, int column) {
        	 if (row == -1 && column == -1) {
                 return 0;
             } else if (row == -1) {
                 return 1;
             } else if (isFamily(row)) {
                 return 4;
             } else if (column == -1) {
                 return 2;
             } else {
                 return 3;
             }
        	 
         }
         
         /**
          * Subtracts each period's block (its rows plus its header) until row is no longer
          * positive; landing exactly on 0 means a header row. With sizes 3 and 2, rows 0 and 4 are
          * headers and row 2 gives -2, so it is not.
          */
         private boolean isFamily(int row) {
        	 int family = 0;
        	 while (row > 0) {
        		 row -= familys[family].size() + 1;
        		 family++;
        	 }
        	 return  row == 0;
         }
         
         /**
          * Walks the blocks until row goes negative; the last block subtracted holds the row. With
          * sizes 3 and 2, row 5 gives 1 and then -2, so the second period.
          */
         private CoinageTypes getFamily(int row) {
        	 int family = 0;
        	 while (row >= 0) {
        		 row -= familys[family].size() + 1;
        		 family++;
        	 }        
        	 return  familys[family - 1];         
         }
         /**
          * After the walk, row is minus the number of rows left in the block, so size + row is the
          * index inside the period. With sizes 3 and 2, row 2 gives -2, so index 1 of the first
          * period.
          */
         private Coinage getYear(int row) {
        	 int family = 0;
        	 while (row >= 0) {
        		 row -= familys[family].size() + 1;
        		 family++;
        	 }
        	 family--;
        	 return  familys[family].get(familys[family].size()+row);        	
         }        

         @Override
         public int getRowCount() {
             return _RowCount;
         }

         @Override
         public int getColumnCount() {
             return nominal_count;
         }
         public void setRowCount(int count) {
        	 _RowCount = count;
         }
         
         /**
          * Linear scan that returns the first entry matching catalog, year and nominal, or null.
          */
         private Map<String, Object> findCoin(String catalog, String year, String nominal) {
         	for (int i=0; i < yearData.size(); i++) {
         		if (yearData.get(i).get("catalog").equals(catalog) && yearData.get(i).get("year").equals(year) && yearData.get(i).get("nominal").equals(nominal)) {
         			return yearData.get(i);
         		}
         	}
         	return null; 
        }      	 
        
        /**
         * Nominal is the column index as a string, because columns map one-to-one onto nominal
         * numbers.
         */
        private Map<String, Object> findCoin(int row, int column) {
        	
        	String year = getYear(row).data[0];
        	String nominal = String.valueOf(column);
        	return findCoin(current_catalog, year, nominal);
        	
        }      
     }

	 	/**
	 	 * Copies at most col_count + 1 entries, so the source array can be reused; slots beyond
	 	 * the source length stay null.
	 	 */
	 	private class Coinage {
		    private final String[] data;
		    private Coinage(String[] Row, int col_count) {
		    	data = new String[col_count+1];
		    	for (int i=0; i < Math.min(col_count+1, Row.length); i++ ) {
		    		data[i] = Row[i];
		    	}
		    }
		}
	 	/**
	 	 * One year period: its display name and the coin rows loaded for it, in query order.
	 	 */
	 	private class CoinageTypes {
	 		private final String name;
	 		private final List<Coinage> list;

	 		CoinageTypes(String name) {
	 			this.name = name;
	 			this.list = new ArrayList<Coinage>();
	 		}
	 		
	 		public int size() {
	 			return list.size();
	 		}
	 		
	 		public Coinage get(int i) {
	 			return list.get(i);
	 		}
	 	}
	 	/**
	 	 * Eight flags, one per year period, stored in preferences as a string of '1' and '0'.
	 	 */
	 	private class CoinageFilter {
	 		boolean[] aYearFilter = new boolean[]{true, true, true, true, true, true, true, true};
	 		final int length = aYearFilter.length;
	 		
	 		public int size() {
	 			int ret = 0;
	 			for (int i=0; i < aYearFilter.length; i++) {
	 				ret += aYearFilter[i] ? 1 : 0;
	 			}
	 			return ret;
	 		}
	 		
	 		/**
	 		 * Builds the SQL IN list for the enabled periods; the leading -1 keeps the list valid
	 		 * when none are enabled, e.g. 10100000 gives "-1,0,2".
	 		 */
	 		public String getWhere() {
	 			String ret = "-1";
	 			for (int i=0; i < aYearFilter.length; i++) {
	 				ret += aYearFilter[i] ? ","+String.valueOf(i) : "";
	 			}
	 			return ret;
	 		}
	 		
	 		/**
	 		 * Only positions present in the stored string are applied; a shorter string leaves the
	 		 * remaining flags unchanged.
	 		 */
	 		public void read(SharedPreferences pref) {
	 			String sFilter = pref.getString("Filter", "11111111");
	 			for (int i=0; i < Math.min(sFilter.length(), aYearFilter.length); i++) {
	 				aYearFilter[i] = sFilter.charAt(i) == '1'; 
	 			}
	 			
	 		}
	 		/**
	 		 * Writes all eight flags back in order; commit writes synchronously.
	 		 */
	 		public void save(SharedPreferences pref) {
	 			 SharedPreferences.Editor ed = pref.edit();
	 			 String sFilter = "";
	 			 for (int i=0; i < aYearFilter.length; i++) {
		 				sFilter += aYearFilter[i] ? "1" : "0"; 
		 			}
	 			 ed.putString("Filter", sFilter);
				 ed.commit();
	 		}
	 		/**
	 		 * Counts enabled periods before ind, giving its slot in familys; e.g. with 10110000,
	 		 * ind 3 gives 2.
	 		 */
	 		public int zipindex(int ind) {
	 			int ret = 0;
	 			for (int i=0; i < ind; i++) {
	 				if (aYearFilter[i]) {
	 					ret += 1;
	 				}
	 			}
 				return ret;
	 		}	 		
	 		
	 	}
	 	


/****************************************************/		
/*                  OTHERS METHODS                  */
/****************************************************/	 	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.menu, menu);
	        return true;
	    }	 
	 
	 


	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
		  // старта диалога фильтра
		  case R.id.menu_filter :
			  showDialog(item.getItemId()); 
			  break;

		  case R.id.menu_statistic :
			  removeDialog(item.getItemId());
			  showDialog(item.getItemId()); 
			  break;			  
		  	
		  case R.id.action_settings:
			  // Settings open for a result, handled in onActivityResult to buy the ads option or
			  // rebuild the table.
			  Intent i = new Intent(this, UserSettingActivity.class);
			  startActivityForResult(i, USER_SETTINGS_REQUEST);
			  break;

		  case R.id.menu_about :
			  showDialog(item.getItemId()); 
			  break;
		}
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Ids of the three search entries; each also indexes nothing but the menu, while activecell
	 * picks the URL.
	 */
	protected final static int _CONTEXTMENU_FINDCOIN_EBAY = 0;
	protected final static int _CONTEXTMENU_FINDCOIN_MESHOK = 1;
	protected final static int _CONTEXTMENU_FINDCOIN_MOLOTOK = 2;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// Adds one item labelled with the view's string form.
		menu.add(0, 0, 0, v.toString());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
			try {
				 switch(item.getItemId()) {
		            case _CONTEXTMENU_FINDCOIN_EBAY:
		           	 // start web page
		            String[] url = getResources().getStringArray(R.array.ebay);
		            // Search URL is the prefix for the active nominal from the resource array with
		            // the four-digit year appended; any error is shown as a toast.
		            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url[activecell.nominal] + activecell.year));
		            startActivity(browserIntent);
		            
		            break;
		            case _CONTEXTMENU_FINDCOIN_MESHOK:
		           	 // start web page
		            url = getResources().getStringArray(R.array.meshok);
		            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url[activecell.nominal] + activecell.year));
		            startActivity(browserIntent);
		           	 
		            break;
		            case _CONTEXTMENU_FINDCOIN_MOLOTOK:
		            url = getResources().getStringArray(R.array.molotok);
		            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url[activecell.nominal] + activecell.year));
		            startActivity(browserIntent);
		           	 
		            break;
				 }
				
			} catch (Exception e) {
		       Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			return super.onContextItemSelected(item);
	}	
	
    // Создаем диалог, в зависимости от выбранного пункта меню
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the dialog for a menu item id; ids not listed return null.
		Dialog ret = null;
		AlertDialog.Builder adb;
		
		
		switch (id) {

		  // Dialogs opened through showDialog are created once per id and then reused; the
		  // statistics dialog is removed before each showing, so its totals are current.
		  case R.id.menu_statistic:			
		    adb = new AlertDialog.Builder(this);
	        vDlgStat = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_statistic, null);
	        adb.setTitle(R.string.dialog_statistic_title);
	        adb.setIcon(R.drawable.ic_menu_sort_by_size);
	        adb.setPositiveButton(android.R.string.ok, null);
	        // Each statistics line becomes a white TextView appended to the inflated layout.
	        ArrayList<String> items = getStatArray();

	        for (String s : items) {
	        	TextView tv = new TextView(this);
	        	tv.setText(s);
	        	tv.setTextColor(getResources().getColor(R.color.White));
	        	vDlgStat.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        }
	        
	        adb.setView(vDlgStat);
	        ret = adb.create();
			
	        break;

			
		  case R.id.menu_filter :
			adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.pref_periods_title);
			adb.setIcon(R.drawable.ic_menu_view);
			// Check marks start from the current filter flags, and the item listener writes
			// changes straight into them.
			adb.setMultiChoiceItems(getResources().getStringArray(R.array.year_period_list_descr), coinageFilter.aYearFilter, myItemsMultiClickListener);
			adb.setPositiveButton(R.string.setfilter, dialogFilterClickListener);
			ret = adb.create();
			break;
			
	    case R.id.menu_about:     	
			adb = new AlertDialog.Builder(this);
	        vDlgAbout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_about, null);
			adb.setTitle(R.string.dialog_about_title);
			adb.setIcon(R.drawable.ic_menu_info_details);
			adb.setPositiveButton(android.R.string.ok, null);
			try {
				TextView tvDlgAboutVersion = (TextView) vDlgAbout.findViewById(R.id.tvDlgAboutVersion);					
				tvDlgAboutVersion.setText(R.string.dialog_about_version);				
				// Appends the installed version name to the version label.
				tvDlgAboutVersion.setText(tvDlgAboutVersion.getText()+" "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	        TextView tvDlgAboutSite = (TextView) vDlgAbout.findViewById(R.id.tvDlgAboutSite);
	        tvDlgAboutSite.setText("");
	        tvDlgAboutSite.setText(Html.fromHtml("<a href=\"http://www.numismatics.example\">http://www.numismatics.example</a> "));			        
	        // Makes the HTML link in the site label respond to taps.
	        tvDlgAboutSite.setMovementMethod(LinkMovementMethod.getInstance());
	        adb.setView(vDlgAbout);
			ret = adb.create();
			break;
		}

		return ret;
	}	  
    


/****************************************************/		
/*                  ON ACTION METHODS                  */
/****************************************************/	

	 // обрабатываем нажатие кнопки
	 DialogInterface.OnClickListener dialogFilterClickListener = new DialogInterface.OnClickListener() {
	      // Only the positive button is set on the filter dialog, so in practice only that branch
	      // runs.
	      public void onClick(DialogInterface dialog, int which) {
	        switch (which) {
	        case Dialog.BUTTON_POSITIVE:
	          
	       		// Stores the edited flags, then rebuilds the table so it reflects the new filter.
	       		coinageFilter.save(preferences);
        		setResult(RESULT_OK);
	       		onResetTableFix(); // вызываем процедуру сброса
	          break;
			case Dialog.BUTTON_NEGATIVE:
	         		setResult(RESULT_CANCELED);
				break;
	        case Dialog.BUTTON_NEUTRAL:

	        	break;
	        }
	      }
	  };	
	
	// обрабатываем клики на чекбоксах
	 DialogInterface.OnMultiChoiceClickListener myItemsMultiClickListener = new DialogInterface.OnMultiChoiceClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

		        // Changes the live filter at once; they reach storage and the table only when the
		        // positive button is pressed.
		        coinageFilter.aYearFilter[which]=isChecked;
		        
		      
		    }
	  };
	
	/**
	 * Builds the statistics lines: owned count and total value, followed by an empty spacer line.
	 */
	private ArrayList<String> getStatArray() {
		ArrayList<String> items = new ArrayList<String>();
        DBHelper dbHelper = new DBHelper(getBaseContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        try {
                    
            // Unlike updateUpState, this query has no catalog condition, so owned coins from every
            // catalog are counted.
            Cursor cVal = db.rawQuery(" select sum(coins.val), count(coins.val) from my, coins " +
                                             " where coins.year = my.year and coins.nominal = my.nominal " +
                                             " order by coins.catalog, coins.coinage, coins.year", null);        
    	 	if (cVal.moveToFirst()) {
    	 	  items.add("        "+getResources().getString(R.string.coin_set_count)+" "+cVal.getString(1));
    	 	  String sSum = dbHelper.getLocValue(cVal.getString(0));
    	 	  items.add("        "+getResources().getString(R.string.coin_set_value)+" "+sSum);    
    		}
    	 	cVal.close();
	    } catch (Exception e) { }
        dbHelper.close();
        // Trailing empty entry becomes a blank line at the bottom of the dialog.
        items.add("");
		return items;
	}
	


}
