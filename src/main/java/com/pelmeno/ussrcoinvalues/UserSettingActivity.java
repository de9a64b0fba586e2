/*
 * Settings screen that backs up, restores and clears the user's coin data, and shows the chosen
 * currency and catalog as preference summaries. onCreate loads the preferences, registers this
 * activity as the shared-preference listener and attaches click handlers. SD card actions go
 * straight to DBHelper. Dropbox save and read first open a dialog in SyncWithDropbox, whose
 * buttons later call SaveToDropbox or AskFileForReadFromDropbox and then ReadFromDropbox. The
 * Dropbox preferences are enabled according to whether mAccountManager has a linked account, and
 * setResult tells the calling activity whether local data may have changed.
 */
package com.pelmeno.ussrcoinvalues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastoreManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("deprecation")
public class UserSettingActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Created first in onCreate. setEnabledPrefs and every Dropbox operation read it, so the click
	 * handlers depend on it being set.
	 */
	private DbxAccountManager mAccountManager;
	/**
	 * Stays null until checkDropboxAccount runs on the first Dropbox save or read.
	 */
	private DbxDatastoreManager mDatastoreManager;

	final String APP_KEY = "YOUR_APP_KEY";
	final String APP_SECRET = "YOUR_APP_SECRET";

	/**
	 * These codes are passed to startLink and checked in onActivityResult. The save and read codes
	 * also choose the branch in SyncWithDropbox. A result for REQUEST_LINK_TO_DBX falls to the
	 * default branch there.
	 */
	final int REQUEST_LINK_TO_DBX = 0;
	final int REQUEST_SAVE_TO_DBX = 1;
	final int REQUEST_READ_FR_DBX = 2;

	/**
	 * Kept as fields so setEnabledPrefs can toggle them whenever the link state changes.
	 */
	Preference prefSaveToDropbox;
	Preference prefReadFromDropbox;
	Preference prefLinkToDropbox;
	Preference prefUnlinkFromDropbox;

    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setEnabledPrefs at the end of onCreate, which queries this manager.
		mAccountManager = DbxAccountManager.getInstance(
				getApplicationContext(), APP_KEY, APP_SECRET);

		addPreferencesFromResource(R.xml.settings);


		// The listener refreshes summaries whenever a value is edited. setSummaries is also called
		// once here so the initial values show on open.
		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		sp.registerOnSharedPreferenceChangeListener(this);

		setSummaries(sp);

        Preference prefSaveToSD = findPreference("save_to_sd");
        prefSaveToSD.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	          // Returning false leaves the click unconsumed, so the preference's default click
	          // handling still runs.
	          SaveToSD();
	          return false;
	        }
        });

        Preference prefReadFromSD = findPreference("read_from_sd");
        prefReadFromSD.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	        	ReadFromSD();
	            return false;
	        }
        });
        
        // ************ DROPBOX ******************
        prefSaveToDropbox = findPreference("save_to_dropbox");
        prefSaveToDropbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	        	try {
	        		// Any exception while building the dialog is shown as a toast instead of
	        		// ending the activity.
	        		SyncWithDropbox(REQUEST_SAVE_TO_DBX);
				} catch (Exception e) {
					Toast.makeText(getBaseContext(),
							e.getMessage(),
							Toast.LENGTH_LONG).show();
				}

	        	
	            return false;
	        }
        });

        prefReadFromDropbox = findPreference("read_from_dropbox");
        prefReadFromDropbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	        	try {
	        		SyncWithDropbox(REQUEST_READ_FR_DBX);
				} catch (Exception e) {
					Toast.makeText(getBaseContext(),
							e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
	            return false;
	        }
        });
        
        prefLinkToDropbox = findPreference("link_to_dropbox");
        prefLinkToDropbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	        	
	        	try {
		        	// Linking runs in a separate activity. Its result arrives in onActivityResult,
		        	// which calls setEnabledPrefs again to reflect the final link state.
		        	mAccountManager.startLink((Activity) preference.getContext(),
		                    REQUEST_LINK_TO_DBX);
				} catch (Exception e) {
					Toast.makeText(getBaseContext(),
							e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
	
	        	setEnabledPrefs();
	            return true;
	        }
        });

        prefUnlinkFromDropbox = findPreference("unlink_from_dropbox");
        prefUnlinkFromDropbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	        
	        	try {
	        		// After unlinking, save, read and unlink become disabled and link becomes
	        		// enabled.
	        		mAccountManager.unlink();
		        	setEnabledPrefs();
				} catch (Exception e) {
					Toast.makeText(getBaseContext(),
							e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
	            return false;
	        }
        });
        // *************** DROPBOX ***************
        
        Preference prefClearData = findPreference("clear_data");
        prefClearData.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {

	        	// Asks whether to back up first. dialogClearClickListener clears the data for both
	        	// answers and writes the SD backup only on yes.
	        	AlertDialog.Builder builder2 = new AlertDialog.Builder(preference.getContext());
	        	builder2.setTitle(R.string.msg_alert_backup_title);
	        	builder2.setMessage(R.string.msg_alert_backup_text);
	        	builder2.setIcon(R.drawable.ic_menu_help);					    
		        builder2.setPositiveButton(R.string.yes, dialogClearClickListener);
		        builder2.setNegativeButton(R.string.no, dialogClearClickListener);
		        builder2.show();	        	
	            return false;
	        }
        });
     
        Preference prefPurchaseNoAds = findPreference("noads");
        prefPurchaseNoAds.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {

	        	// Closes the screen with RESULT_OK and a "noadsclick" extra set to "true", so the
	        	// caller can tell this exit apart from the others.
	        	Intent result = new Intent();
	        	result.putExtra("noadsclick", "true");
			    setResult(RESULT_OK, result);
	        	finish();
	            return true;
	        }
        });
	        
		setEnabledPrefs();
    }

	/**
	 * Save, read and unlink follow hasLinkedAccount and link is its inverse, so exactly one of
	 * link or unlink is enabled at a time.
	 */
	private void setEnabledPrefs() {
		prefSaveToDropbox.setEnabled(mAccountManager.hasLinkedAccount());
		prefReadFromDropbox.setEnabled(mAccountManager.hasLinkedAccount());
		prefLinkToDropbox.setEnabled(!mAccountManager.hasLinkedAccount());
		prefUnlinkFromDropbox.setEnabled(mAccountManager.hasLinkedAccount());
	}
	
	/**
	 * When an account is linked, builds a datastore manager for it; an Unauthorized error leaves
	 * the field unchanged. When no account is linked, it starts linking with REQUEST_SAVE_TO_DBX,
	 * so a successful link reopens the file-name dialog through onActivityResult.
	 */
	private void checkDropboxAccount() {
		if (mAccountManager.hasLinkedAccount()) {
			try {
				mDatastoreManager = DbxDatastoreManager.forAccount(mAccountManager.getLinkedAccount());
			} catch (DbxException.Unauthorized e) {
				System.out.println("Account was unlinked remotely");
			}
        }
        else {
        	mAccountManager.startLink(this, REQUEST_SAVE_TO_DBX);
        }
	    
        // Whichever branch ran, a still-null manager is replaced by a local one, so the field is
        // non-null once this method returns.
        if (mDatastoreManager == null) {
            // Initialize to a local datastore.
            mDatastoreManager = DbxDatastoreManager.localManager(mAccountManager);
        }		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Save and read are retried only on RESULT_OK, which reopens their dialog after a link
		// finishes. Every other code goes to the superclass.
		switch (requestCode) {
		  case REQUEST_SAVE_TO_DBX:
			  
		  	  if (resultCode == Activity.RESULT_OK) {
		  		SyncWithDropbox(requestCode);
		  	  }
		  	  break;
			case REQUEST_READ_FR_DBX:  
				if (resultCode == Activity.RESULT_OK) {
					SyncWithDropbox(requestCode);
		  	  	}
				break;
		  	  	
			default:
					super.onActivityResult(requestCode, resultCode, data);
		  }
		
		setEnabledPrefs();
	}

	private void SyncWithDropbox(int RQ_FLAG) {
		
		
	      // Neither branch touches Dropbox here; the file work runs later from the dialog buttons.
	      // Because of that, setEnabledPrefs below runs before anything is written or read.
	      switch (RQ_FLAG)
	      {
	        case REQUEST_SAVE_TO_DBX:
		    	  // ask for file name
		    	  
		    	  AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		    	  builder1.setTitle(R.string.msg_alert_input_filename_title);
				    
		    	  final EditText input = new EditText(this);
		    	  // The default name is the current date in yyyy-MM-dd form. ".csv" is appended on
		    	  // OK, so typing "coins" saves "coins.csv".
		    	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		    	  input.setText(sdf.format(new Date()));
		    	  input.setInputType(InputType.TYPE_CLASS_TEXT);
		    	  builder1.setView(input);
		    	  
		    	  builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
		   		    @Override
		   		    public void onClick(DialogInterface dialog, int which) {
		   		        SaveToDropbox(input.getText().toString() + ".csv");
		   		    }
		   		  });
		    	  builder1.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		   		    @Override
		   		    public void onClick(DialogInterface dialog, int which) {
		   		        dialog.cancel();
		   		    }
		   		  });
		    	  
		    	  builder1.show();
		    	  
	        	  break;
	        // Confirms before Dropbox data replaces local coins and offers an SD backup first.
	        case REQUEST_READ_FR_DBX:
	    		// confirm replacing of my data
	        	AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        		builder2.setTitle(R.string.msg_alert_backup_title);
        		builder2.setMessage(R.string.msg_alert_backup_text);
        		builder2.setIcon(R.drawable.ic_menu_help);					    
			    builder2.setPositiveButton(R.string.yes, dialogClickListener);
			    builder2.setNegativeButton(R.string.no, dialogClickListener);
			    builder2.show();
	        	  break;
	        default:
	          break;
	      }

	      setEnabledPrefs();

	}

    /**
     * DBHelper returns a status message, which is shown as a toast. RESULT_OK tells the caller
     * that local data may have changed.
     */
    private void ReadFromSD() {
    	DBHelper dbHelper = new DBHelper(getBaseContext());
    	
    	Toast.makeText(getBaseContext(),
    			dbHelper.ReadFromSD(),
				Toast.LENGTH_LONG).show();
    	
    	dbHelper.close();

		setResult(Activity.RESULT_OK);
    }
    
    protected void SaveToSD() {
    	DBHelper dbHelper = new DBHelper(getBaseContext());
    	
    	Toast.makeText(getBaseContext(),
    			dbHelper.SaveToSD(),
				Toast.LENGTH_LONG).show();
    	
    	dbHelper.close();
    	
    	// Saving leaves local data unchanged, so the caller is told RESULT_CANCELED.
    	setResult(Activity.RESULT_CANCELED);
    }
    
	/**
	 * A file with the same name is deleted before create is called, so the new CSV replaces it.
	 * The finally block closes the DbxFile even when writing throws. Any failure becomes a toast,
	 * and dbHelper is closed on both paths.
	 */
	private void SaveToDropbox(String sDropboxFileName) {
		
		checkDropboxAccount();
		
		DBHelper dbHelper = new DBHelper(getBaseContext());
		try {
			
			DbxFileSystem dbxFs = DbxFileSystem.forAccount(mAccountManager.getLinkedAccount());

			// Replace an existing file of the same name
			if (dbxFs.isFile (new DbxPath(sDropboxFileName))) {
				// file exists
				dbxFs.delete(new DbxPath(sDropboxFileName));
			}
			
			DbxFile dbxFile = dbxFs.create(new DbxPath(sDropboxFileName));
			try {
				
				FileOutputStream fos = dbxFile.getWriteStream();
		    	// CP1251 matches the reader in ReadFromDropbox, so text written here decodes the
		    	// same way there.
		    	OutputStreamWriter osw = new OutputStreamWriter(fos, "CP1251");
		    	osw.append(dbHelper.MyCoinsToCSV());
		    	osw.close();
		    	fos.close();
			} finally {
				dbxFile.close();
			}
			
			Toast.makeText(getBaseContext(),
					getString(R.string.msg_data_save_to_dropbox),
					Toast.LENGTH_LONG).show();
			
		} catch (Exception e) {
			Toast.makeText(getBaseContext(),
					e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
		dbHelper.close();
	}
	
	/**
	 * BUTTON_POSITIVE has no break and continues into BUTTON_NEGATIVE. Yes therefore writes an SD
	 * backup and then lists Dropbox files, while no only lists files. Both answers set RESULT_OK.
	 */
	AlertDialog.OnClickListener dialogClickListener = new AlertDialog.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	//  save to SD Card
	        	DBHelper dbHelper = new DBHelper(getBaseContext());
	        	
	        	Toast.makeText(getBaseContext(),
	        			dbHelper.SaveToSD(),
	    				Toast.LENGTH_LONG).show();
	        	
	        	dbHelper.close();
	        
	        	
	        case DialogInterface.BUTTON_NEGATIVE:
		    	  // read List from Dropbox and choose file
		    	  AskFileForReadFromDropbox();
	        	  dialog.cancel();

	    		  setResult(Activity.RESULT_OK);
	        	  break;
	        }
	    }
	};

	/**
	 * Follows the same pattern as dialogClickListener: yes backs up to SD and then clears, no
	 * clears without a backup.
	 */
	AlertDialog.OnClickListener dialogClearClickListener = new AlertDialog.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	//  save to SD Card
	        	DBHelper dbHelper = new DBHelper(getBaseContext());
	        	
	        	Toast.makeText(getBaseContext(),
	        			dbHelper.SaveToSD(),
	    				Toast.LENGTH_LONG).show();
	        	
	        	dbHelper.close();
	        
	        	
	        case DialogInterface.BUTTON_NEGATIVE:
		    	  ClearData();
	        	  dialog.cancel();
	        	  		    
	    		  setResult(Activity.RESULT_OK);
	        	  break;
	        }
	    }
	};
	
	
	/**
	 * Held as a field because the list dialog's click handler reads it by index after
	 * AskFileForReadFromDropbox has returned. It is rebuilt on every call.
	 */
	ArrayList<String> filelist;
	
	private String AskFileForReadFromDropbox() {
		filelist = new ArrayList<String>();
		DBHelper dbHelper = new DBHelper(getBaseContext());
		try {
			DbxFileSystem dbxFs = DbxFileSystem.forAccount(mAccountManager.getLinkedAccount());

			// Lists the Dropbox root and keeps names whose extension after the last dot is exactly
			// "csv", then strips 4 characters. "coins.csv" becomes "coins". ".csv" is skipped
			// because its dot is at index 0, and "a.CSV" is skipped because the match is
			// case-sensitive.
			for (DbxFileInfo di : dbxFs.listFolder(new DbxPath(""))){
				int i = di.path.getName().lastIndexOf('.');
				if (i>0){
					if (di.path.getName().substring(i+1).equals("csv")){
						filelist.add(di.path.getName().substring(0, di.path.getName().length()-4));
					}
				}
			}

			if (filelist.isEmpty()){
				Toast.makeText(getBaseContext(), 
						R.string.msg_no_files,
						Toast.LENGTH_LONG).show();
			} else {
			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.msg_alert_choose_file_title);
				
				builder.setItems(filelist.toArray(new String[filelist.size()]), 
				        new DialogInterface.OnClickListener() {
					
				    	@Override
				        public void onClick(DialogInterface dialog, int which) {
				
				        	// which indexes the same order as filelist, so adding ".csv" back
				        	// restores the original file name.
				        	ReadFromDropbox(filelist.get(which) + ".csv");
				    	}
				    });
					builder.show();
			};
			
		} catch (Exception e) {
			Toast.makeText(getBaseContext(),
					e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		dbHelper.close();
		
		// Always returns null; the result is delivered through the dialog callback.
		return null;
	}


	/**
	 * Reads the whole file as CP1251 text and passes it to MyCoinsFromCSV. A missing file only
	 * shows a toast.
	 */
	private String ReadFromDropbox(String sDropboxFileName) {
		
		checkDropboxAccount();		

		DBHelper dbHelper = new DBHelper(getBaseContext());
		
		try {
			DbxFileSystem dbxFs = DbxFileSystem.forAccount(mAccountManager.getLinkedAccount());
			
			if (!dbxFs.isFile (new DbxPath(sDropboxFileName))) {
				// file does not exist
				Toast.makeText(getBaseContext(), 
						getString(R.string.msg_file_not_exists, sDropboxFileName),
						Toast.LENGTH_LONG).show();				

			} else {
			
				DbxFile dbxFile = dbxFs.open(new DbxPath(sDropboxFileName));
				try {
					FileInputStream fis = dbxFile.getReadStream();
					InputStreamReader isr = new InputStreamReader(fis, "CP1251");
					
					BufferedReader bufferedReader = new BufferedReader(isr);
					String data;
					String CSV="";
					// readLine drops each line terminator and "\n" is appended instead, so "\r\n"
					// files become "\n"-separated and the last line ends with "\n".
					while ((data = bufferedReader.readLine()) != null) {
						CSV = CSV + data + "\n";
					}
					
					bufferedReader.close();
					isr.close();
					fis.close();
					
					dbHelper.MyCoinsFromCSV(CSV);					
				} finally {
					dbxFile.close();
				}
				
				Toast.makeText(getBaseContext(),
						getString(R.string.msg_data_read_from_dropbox),
						Toast.LENGTH_LONG).show();			
			}
		} catch (Exception e) {
			Toast.makeText(getBaseContext(),
					e.getMessage(),
					Toast.LENGTH_LONG).show();
		} 

		dbHelper.close();
		// Set even when the file was missing or the read failed.
		setResult(Activity.RESULT_OK);
		
		return null;
	}

	private String ClearData(){
		DBHelper dbHelper = new DBHelper(getBaseContext());
		
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// The null where clause removes every row of the "my" table.
			db.delete("my", null, null);
			db.close();
			Toast.makeText(getBaseContext(), 
					getString(R.string.msg_clear_data),
					Toast.LENGTH_LONG).show();
				
		} catch (Exception e) {
			Toast.makeText(getBaseContext(),
					e.getMessage(),
					Toast.LENGTH_LONG).show();
		} 
		
		dbHelper.close();		
        
		setResult(Activity.RESULT_OK);
		return null;
	}
	 
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		setSummaries(sharedPreferences);
	}
 
    /**
     * Currency shows its stored value, or default text when the value is empty. Catalog stores an
     * index into pref_catalog_list, so "1" shows the second entry. A non-numeric or out-of-range
     * index throws into the empty catch, which leaves the catalog summary unchanged while the
     * currency summary is already updated.
     */
    private void setSummaries(SharedPreferences preferences){
    	try {
    		
    		
        	String sPreferenceKey = getString(R.string.pref_currency_key);
        	String sPreferenceSummary = preferences.getString(sPreferenceKey, "");
        	if (sPreferenceSummary.length() == 0){
        		sPreferenceSummary = getString(R.string.pref_currency_summary);
        	}
        	// findPreference can return null when the key is absent from the loaded screen, so the
        	// summary is set only when it exists.
        	if (findPreference(sPreferenceKey) != null) {
        		findPreference(sPreferenceKey).setSummary(sPreferenceSummary);
        	}
        	
        	sPreferenceKey = getString(R.string.pref_catalog_key);
        	sPreferenceSummary = preferences.getString(sPreferenceKey, "");
        	if (sPreferenceSummary.length() == 0){
        		sPreferenceSummary = getString(R.string.pref_catalog_summary);
        		if (findPreference(sPreferenceKey) != null) {
        			findPreference(sPreferenceKey).setSummary(sPreferenceSummary);
        		}
        	} else {
	        	String[] listCatalog = this.getResources().getStringArray(R.array.pref_catalog_list);
	        	if (findPreference(sPreferenceKey) != null) {
	        		findPreference(sPreferenceKey).setSummary(listCatalog[Integer.parseInt(sPreferenceSummary)]);
	        	}
        	}
        	
    	} catch (Exception e) {
    	}
  } 
	

}
