/*
 * Wraps one SQLite shopping database that lives either in the app's private database directory or
 * under a tapshopper folder on external storage, with static helpers for the categories, items,
 * lists, stores and oftens tables. The adapter instance holds the open connection, and its query
 * and write methods pass it to the nested table classes, so open() must run before them.
 * DatabaseHelper picks the location from the use_sdcard preference and records the choice in the
 * static useLocal and dbPathToUse fields. backup(), restore() and transfer() read those fields to
 * copy the database file. Exporter writes every table as XML rows, and doImport parses a
 * note-style XML file.
 */
package com.fendetro.tapshopper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Instances share the static mCtx, so constructing another adapter replaces the context that every
 * helper, resource lookup and toast here uses.
 */
public class TsDbAdapter {

	// DATABASE TRANSFER DIRECTION
	public static final int DATABASE_TRANSFER_TO_EXTERNAL = 0;
	/**
	 * Direction codes for transfer(); any other value makes transfer() copy nothing.
	 */
	public static final int DATABASE_TRANSFER_TO_LOCAL = DATABASE_TRANSFER_TO_EXTERNAL + 1;
	
	/**
	 * Resolved against the external storage root by both backup() and restore(), so both methods
	 * use the same file.
	 */
	private static final String BACKUP_FILE_NAME = "tapshopper/backup.db";
	/**
	 * Fixed absolute path that export() opens and hands to the Exporter.
	 */
	private static final String EXPORT_FILE_NAME = "/sdcard/tapshopper/export.xml";
	private static final String TAG = TsDbAdapter.class.getSimpleName();
	/**
	 * Gates log(); when false, log() emits nothing.
	 */
	private static final boolean IS_DEBUG = true;

	/**
	 * Set by DatabaseHelper's constructor, where true means the database sits in the app's private
	 * database directory. Before any helper exists it stays false, so backup() and restore() would
	 * then use the default dbPathToUse.
	 */
	private static boolean useLocal = false;
	
	private static final String DATABASE_NAME = "tapshop.db";
	private static final String DATABASE_PATH_LOCAL = "tapshop.db";	
	private static final String DATABASE_PATH_EXTERNAL = "tapshopper/tapshop.db";
	/**
	 * Path handed to SQLiteDatabase.openOrCreateDatabase in external mode. The helper overwrites
	 * this default with the external storage root plus DATABASE_PATH_EXTERNAL, or with the bare
	 * local name.
	 */
	private static String dbPathToUse = "/sdcard/tapshopper/tapshop.db";
	/**
	 * Stored as the SQLite user version. getWritableDatabase compares it with the file's version
	 * to choose onCreate (file at 0) or onUpgrade (older file).
	 */
	private static final int DATABASE_VERSION = 3;

///////////  APP PREFERENCE DEFINE /////////////////////////
	public static final String PREFS_NAME = "TapShopPrefs";	
	public static final String PREFS_PARAM_PASSWORD = "PASSWD";
	public static final String PREFS_PARAM_SECURITY = "SECURITY_ENABLED";
	public static final String PREFS_PARAM_AUTHORIZED = "authorized";
	public static final String PREFS_PARAM_VER_CODE = "ver_code";
	public static final String PREFS_PARAM_AUTH_CODE = "auth_code";
	public static final String PREFS_PARAM_AUTH_NAME = "auth_name";
	public static final String PREFS_PARAM_SHOW_ME = "show_me";
	public static final String PREFS_PARAM_TRANSACTION_MAX = "trans_max";
	public static final String PREFS_PARAM_SHOW_ME_COUNT = "show_count";
	public static final String PREFS_PARAM_SCAN_FOR = "scan_for";
	public static final String PREFS_PARAM_REMINDER_TIME = "reminder_time";
	public static final String PREFS_PARAM_BEFORE_DAYS = "before_days";
	public static final String PREFS_PARAM_REMINDER_SERVICE = "reminder_service";
	/**
	 * Read by DatabaseHelper: true asks for the external database, and an absent value counts as
	 * false, which keeps the database local.
	 */
	public static final String PREFS_PARAM_USE_SDCARD = "use_sdcard";
	public static final String PREFS_PARAM_SHOW_ACCOUNT = "show_account";
	public static final String PREFS_PARAM_DIGITS = "digits";
	
	public static final String EXPORT_DIR = "TapShopper";
	public static final String EXPORT_FILENAME = "database.xml";
/////////////////////////////////////////////////////	

	
/////////////// QUERY PARAMATER DEFIN /////////////////////	
	public static final String QUERY_PARAM_VALUE  = "query_value";
	public static final String QUERY_PARAM_TYPE   = "query_type";
	public static final String QUERY_PARAM_TARGET   = "query_target";	
	public static final int QUERY_TYPE_ITEM_NAME  = 0;
	public static final int QUERY_TYPE_BARCODE   = 1;
	
	public static final int ITEM_MAX_COUNT = 50;
	public static final int SHOW_ME_MAX_COUNT = 20;
	
	public static final String DATE_FORMAT_WITH_WEEK = "yyyy-MM-dd (EE)";
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DATE_DELIMITER = "-";
	public static final int DECIMAL_NUM = 2;
/////////////////////////////////////////////////////////////
	
	private SQLiteDatabase db;

	/**
	 * Set only by export() before it calls exportData(). exportData() writes through it and closes
	 * it in finally, so each export needs a fresh Exporter.
	 */
	private Exporter _exporter;
	
	private DatabaseHelper dbHelper;
	/**
	 * Static so that DatabaseHelper, a static nested class, can load string arrays in onCreate. It
	 * holds whatever context the most recent constructor received.
	 */
	private static Context mCtx = null;

	public TsDbAdapter(Context ctx){
 		this.mCtx = ctx;
	}

	/**
	 * Builds a new helper on each call, which rereads the use_sdcard preference and may switch
	 * location. getWritableDatabase then creates or upgrades the schema if the file's version
	 * differs from 3.
	 */
	public TsDbAdapter open() throws SQLException{
		dbHelper = new DatabaseHelper(mCtx);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes through the helper, which also closes its own external-mode connection. The db field
	 * keeps the closed reference, and confirmOpen() detects that through isOpen().
	 */
	public void close(){
		dbHelper.close();
	}
	
	/**
	 * Precondition: open() has run at least once, since db is dereferenced here. A closed
	 * connection is reopened with a new helper.
	 */
	public void confirmOpen(){
		if (false == db.isOpen()){
			open();
		}
	}
	
	///////////////////////////////////////////////////////////////
	// public generic field operation   
	///////////////////////////////////////////////////////////////
	public long insert(String table, ContentValues values) {
		// Dispatch compares with ==, so a match needs the very same String instance. A literal
		// such as "items", or a compile-time constant like Items.TABLE_NAME, qualifies because
		// Java interns both. A name built at runtime falls through to -1. A matched branch returns
		// the new row id, or -1 when SQLite rejects the insert.
		return ((table == "categories") ? Category.insert(db, values) :
			   ((table == "items") ? Items.insert(db, values):
			   ((table == "lists") ? Lists.insert(db, values):
			   ((table == "stores")? Store.insert(db, values): 
			   ((table == "oftens")? Oftens.insert(db, values): 
			   -1 )))));
	}

	public long update(String table, ContentValues values, Long row_id) {
		// Uses the same == dispatch as insert(). The result is the count of rows whose _id equals
		// row_id, so 0 means no such row and -1 means no branch matched. row_id is unboxed, so a
		// null id throws.
		return ((table == "categories") ? Category.update(db, row_id, values) :
			   ((table == "items") ? Items.update(db, row_id, values):
			   ((table == "lists") ? Lists.update(db, row_id, values):
			   ((table == "stores")? Store.update(db, row_id, values): 
			   ((table == "oftens")? Oftens.update(db, row_id, values): 
			   -1 )))));
	}

	public long delete(String table, Long row_id) {
		// Returns the number of rows deleted (0 or 1 for an _id match), or -1 for an unmatched
		// table name. A null row_id throws on unboxing.
		return ((table == "categories") ? Category.delete(db, row_id) :
		       ((table == "items") ? Items.delete(db, row_id):
		       ((table == "lists") ? Lists.delete(db, row_id):		       
		       ((table == "stores")? Store.delete(db, row_id):
		       ((table == "oftens")? Oftens.delete(db, row_id):		       
		       -1 )))));
	}
	
	///////////////////////////////////////////////////////////////
	// public items log operation   
	///////////////////////////////////////////////////////////////	
	public Cursor getItems() {
		return Items.getAll(db);
	}

	///////////////////////////////////////////////////////////////
	// public lists log operation   
	///////////////////////////////////////////////////////////////	
	public Cursor getLists() {
		return Lists.getAll(db);
	}
	
	///////////////////////////////////////////////////////////////
	// public store log operation   
	///////////////////////////////////////////////////////////////	
	public Cursor getStores() {
		return Store.getAll(db);
	}
	
	///////////////////////////////////////////////////////////////
	// public often log operation   
	///////////////////////////////////////////////////////////////	
	public Cursor getOftens() {
		return Oftens.getAll(db);
	}
	
	///////////////////////////////////////////////////////////////
	// public lists log operation   
	///////////////////////////////////////////////////////////////	
	public Cursor getListById(long row_id) {
		return Lists.getById(db, row_id);
	}

	///////////////////////////////////////////////////////////////
	// public category log operation   
	///////////////////////////////////////////////////////////////
	public Cursor getCategories() {
		return Category.getAll(db);
	}
	
	/**
	 * Categories of the items that are not bought yet.
	 */
	public Cursor getUnbuyCategory(){
		// The left join keeps items whose category_id has no category row, giving them a null
		// name. There is no DISTINCT, so a category appears once per unbought item: three done=0
		// items in category 2 give three rows for 2.
		return db.rawQuery("select "+Items.CATEGORY+","+Category.NAME+
										" from items " +
										"left join categories on "+Items.CATEGORY+"="+Category.ID+
										" where done=0", 
					  new String[]{});
	}

	///////////////////////////////////////////////////////////////
	// public items log operation   
	///////////////////////////////////////////////////////////////
	public Cursor getItemById(long row_id) {
		return Items.getById(db, row_id);
	}
	
	public Cursor getItemsByCategory(long category_id) {
		return Items.getByCategory(db, category_id);
	}
	
	public Cursor getItemsByList(long list_id) {
		return Items.getByList(db, list_id);
	}	
	
	public Cursor getItemsByName(String value) {
		// Among the adapter's lookups, only this one reopens a closed connection before querying.
		confirmOpen();
		return Items.getByName(db, value);
	}

	public Cursor getItemsByBarCode(String code){
		return Items.getByBarCode(db, code);
	}

	public Cursor getDistinctItems() {
		return Items.getDistinctAll(db);
	}
	
	public Cursor getCartByCategory(long category_id) {
		return Items.getCartByCategory(db, category_id);
	}
	
	
	// assign the buy date and list to the items in the cart
	public void setCheckout(String date, long list){
		// Items with done=1 and no list_id form the cart. This stamps all of them with the same
		// buy date and list id, which moves them out of getCartByCategory and into
		// getItemsByList(list).
		ContentValues values = new ContentValues();
		values.put(Items.BUY_DATE, date);
		values.put(Items.LIST, list);
		Items.setCheckout(db, values);
	}

	
	///////////////////////////////////////////////////////////////
	// public store operation   
	///////////////////////////////////////////////////////////////	
	public boolean isExistsStoreByName(String item){

		return Store.isExistsByName(db, item);
	}
	///////////////////////////////////////////////////////////////
	// public shopping list operation 
	///////////////////////////////////////////////////////////////
	public void deleteListItems(){
		// Removes every unbought item (done=0) and leaves cart and checked-out items in place.
		db.execSQL("delete from items where DONE=0");
	}
	
	public long deleteItemsByList(long list_id){
		// Deletes every item tied to list_id whatever its done state. The lists row itself stays
		// until delete("lists", id).
		return Items.delByList(db, list_id);
	}
	
	public String getPlaceByListId(long list_id){
		// Returns an empty string when no list has this id. A stored null place comes back as null
		// from getString.
		String result = "";
		Cursor c = Lists.getById(db, list_id);
		
		if (c.moveToFirst()) {
			result = c.getString(c.getColumnIndex(Lists.PLACE));
		}
		c.close();
		
		return result;
	}
	
	public int getItemCount(){
		int result = 0;
		// Counts every item row, bought or not.
		Cursor c = db.rawQuery("select count(*) as count from items", new String[]{});
		
		if (c.moveToFirst()) {
			result = c.getInt(c.getColumnIndex("count"));
		}
		c.close();
		return result;
	}
	
	public boolean isCategoryExists(long row_id){
		// True when at least one item row, in any done state, has this category_id. The categories
		// table itself is not queried.
		Cursor c = db.rawQuery("select * from items where category_id=?", new String[]{Long.toString(row_id)});
		boolean result = c.moveToFirst();
		c.close();
		
		return result;
	}
	
	///////////////////////////////////////////////////////////////
	// public security operation 
	///////////////////////////////////////////////////////////////
	
	public String md5(String data) { 
		byte[] digest = null;
		
        try { 
	        // Hashes the bytes of data in the platform default charset, so non-ASCII text can hash
	        // differently under another default. Returns 32 lowercase hex digits, or "" if MD5 is
	        // unavailable. A null data throws.
	        MessageDigest md = MessageDigest.getInstance( "MD5" );
      	   	md.update( data.getBytes() ); 
      	   	digest = md.digest(); 
      	   	
      	   	log(TAG, "md5 length --> " + digest.length);
      	   	
      	   	StringBuilder sb = new StringBuilder();  
		    for (int i = 0; i < digest.length; i++) {  
			  // OR-ing 0x100 forces three hex digits, and substring(1) drops the leading 1 while
			  // keeping a leading zero. For example, byte 0x0A becomes 0x10A, then "10a", then
			  // "0a". Byte 0xF3 (-13) masks to 0xF3, giving "1f3" and then "f3".
			  sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1));  
		    }  
		    return sb.toString();	    	   	
        } 
        catch (NoSuchAlgorithmException e) { 
      		e.printStackTrace(); 
        } 

      	return "";
	}  
	
	/** 
	 * Takes a string and converts it to a SHA1 string.  
	 *   
	 * @param data the string to convert to SHA1  
	 * @return a 160-bit string rendered in base-16, or an empty string if SHA is not available. 
	 */  
	public String sha(String data) {   
	    try {   
	    	// Create SHA1 Hash  
	        MessageDigest digest = java.security.MessageDigest.getInstance("SHA");
	    	digest.update(data.getBytes());   
	        byte messageDigest[] = digest.digest();  
	        // Create Hex String  
	        StringBuffer hexString = new StringBuffer();   
	    	for (int i=0; i<messageDigest.length; i++) {  
	    		// Uses the same zero-padding trick as md5(), so each byte yields exactly two hex
	    		// digits.
	    		hexString.append(Integer.toHexString((messageDigest[i] & 0xFF) | 0x100).substring(1));  
	    	} 
	        return hexString.toString();  
	    }
	    catch (NoSuchAlgorithmException e) { 
	    	e.printStackTrace(); 
	    }
	    
	    return "";  
	}  	

	///////////////////////////////////////////////////////////////
	// public restore export data opertations
	///////////////////////////////////////////////////////////////	
	public void exportData(){
		// Requires _exporter to be set first, as export() does. The exporter is closed in finally,
		// so one exporter serves one run only.
		log(TAG, "Exporting Data");
		String sql = null;
		Cursor cur = null;

		try {
			_exporter.startDbExport(db.getPath());
		
			// sqlite_master lists every schema object. The name filter below skips
			// android_metadata, which Android keeps for the locale, and sqlite_sequence.
			sql = "SELECT * FROM sqlite_master";
			cur = db.rawQuery(sql, new String[] {});
			log("db", "show tables, cur size " + cur.getCount());           
			
			cur.moveToFirst();
			// Makes one pass per schema row and stops once the cursor position reaches the row
			// count.
			while (cur.getPosition() < cur.getCount()) {
				String name = cur.getString(cur.getColumnIndex("name"));
				log(TAG, "table name " + name);
				if (!(name.equals("android_metadata") || name.equals("sqlite_sequence"))) {
					// Each table is written as a complete table element nested inside the
					// export-database element opened above.
					exportTable(name);
				}
				cur.moveToNext();
			}
			
			// Reached only if every table was exported. An IOException skips it, so the document
			// lacks its closing tag, while finally still closes the stream.
			_exporter.endDbExport();
				
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			if (cur != null) cur.close();
			// Closing flushes the BufferedOutputStream, and a failure on close is ignored.
			try { _exporter.close(); } catch(IOException e) { }
		}
	}
	
	/**
	 * Writes every row in cursor order, reading each column as a string, so numbers come out in
	 * SQLite's text form (a price of 1.5 becomes "1.5").
	 */
	private void exportTable(String tableName) throws IOException {
		_exporter.startTable(tableName);
    		
		String sql = "select * from "+tableName;
		String name, val;
		Cursor cur = db.rawQuery(sql, new String[] {});
		int numcols = cur.getColumnCount();
		log(TAG, "Start exporting table " + tableName);
		
		cur.moveToFirst();
		while (cur.getPosition() < cur.getCount()) {
			_exporter.startRow();
			for (int idx = 0; idx < numcols; idx++) {
				name = cur.getColumnName(idx);
				val = cur.getString(idx);
				log(TAG, "col '" +name + "' -- val '" + val + "'");
				// addColumn drops null values, so a row element may hold fewer col elements than
				// numcols.
				_exporter.addColumn(name, val);
			}
			_exporter.endRow();
			cur.moveToNext();
		}
		cur.close();
		
		_exporter.endTable();
	}
	
	public void export() {
		// Runs only when external storage is mounted; otherwise it returns without a message.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			try {
				File myFile = new File(EXPORT_FILE_NAME);
	            // createNewFile throws IOException if the tapshopper folder is missing. An
	            // existing file is kept here and then truncated by FileOutputStream.
	            myFile.createNewFile();

	            FileOutputStream fOut = new FileOutputStream(myFile); 
	            BufferedOutputStream bos = new BufferedOutputStream(fOut);
	
	            // From here the Exporter owns the stream, and exportData()'s finally block closes
	            // it.
	            _exporter = new Exporter(bos);
	            exportData();							
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (java.io.IOException e1) {
				e1.printStackTrace();
			}        					
		}
	}


	public void doImport(){
		// Reads note elements from database.xml at the external storage root. Parse and IO errors
		// are caught without action, so a missing or malformed file ends the import quietly.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			FileReader fr = null;

			try {
				StringBuffer[] cur;
				int curIdx;				
				ArrayList<StringBuffer[]> records = new ArrayList<StringBuffer[]>();
				
			    fr = new FileReader(new File(Environment.getExternalStorageDirectory() + "/" +EXPORT_FILENAME));
			
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			    factory.setNamespaceAware(false);
			    XmlPullParser xpp  = factory.newPullParser();
			
				xpp.setInput(fr);
				
					
				int eventType = xpp.getEventType();		

				// Slot layout is 0 title, 1 body, 2 created, 3 modified. A curIdx of -1 means text
				// is not captured.
				cur = new StringBuffer[4];
				curIdx = -1;

			  	while (eventType != XmlPullParser.END_DOCUMENT) {
			
			        // At </note> the record is kept only if both the title and body buffers were
			        // created, that is, if text followed both start tags. A fresh array then
			        // starts, so a kept record is never overwritten.
			        if (eventType == XmlPullParser.END_TAG && "note".equals(xpp.getName())) {
			        	if (cur[0]!=null && cur[1]!=null && !"".equals(cur[0]) && !"".equals(cur[1])) {
				        	records.add(cur);
			        	}
			        	
			        	cur = new StringBuffer[4];
			        	curIdx = -1;
			        	
			        	
			        } else if (eventType == XmlPullParser.START_TAG && "title".equals(xpp.getName())) { 
			        	curIdx = 0;
			        	
			        } else if (eventType == XmlPullParser.START_TAG && "body".equals(xpp.getName())) { 
			        	curIdx = 1;			        	
			        	
			        } else if (eventType == XmlPullParser.START_TAG && "created".equals(xpp.getName())) { 
			        	curIdx = 2;			        	
			        	
			  
			        } else if (eventType == XmlPullParser.START_TAG && "modified".equals(xpp.getName())) { 
			        	curIdx = 3;			        	
			        	
			        	
			        } else if (eventType == XmlPullParser.TEXT && curIdx > -1) { 
			        	// curIdx is not reset at a closing tag, so whitespace between elements is
			        	// appended to the last field opened; the trim() calls below remove it.
			        	// Text can arrive in several events, so it is appended rather than
			        	// replaced.
			        	if (cur[curIdx] == null) {
			        		cur[curIdx] = new StringBuffer();
			        	}
			        	cur[curIdx].append(xpp.getText());
				     }
			              
			    	eventType = xpp.next();
			  	}

				
			    for(StringBuffer[] record: records) {
			    	ContentValues values = new ContentValues();
			    	
			        values.put("title", record[0].toString().trim());
			        values.put("body", record[1].toString().trim());
			        // Each kept record must also carry created and modified as decimal integers. A
			        // missing slot or other text raises an unchecked exception, which the catch
			        // clauses below do not cover.
			        values.put("created", Long.parseLong(record[2].toString().trim()));
			        values.put("modified", Long.parseLong(record[3].toString().trim()));
			     }				
			} catch (FileNotFoundException e) {
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				// Closes the reader in every outcome and ignores errors on close.
				if (fr != null) try {fr.close(); } catch(IOException e) { }
			}
		}
	}
	
    private void _copyFile(File src, File dst) throws IOException {
        // Copies in chunks of up to 1024 bytes until read() returns -1 at end of file, and dst is
        // created or truncated. If dst cannot be opened, fout stays null and only fin is closed.
        FileInputStream  fin =  new FileInputStream(src);
        FileOutputStream fout= null;
        try {
            fout= new FileOutputStream(dst);

            // Transfer bytes from src to dst
            byte[] buf = new byte[1024];
            int len;
            while ((len = fin.read(buf)) > 0) {
                fout.write(buf, 0, len);
            }
        }
        finally {
            fin.close();
            if (fout != null) fout.close();
        }
    }
	
	///////////////////////////////////////////////////////////////
	// public restore backup database
	///////////////////////////////////////////////////////////////	
	public void backup() {

		// Without mounted external storage, shows the missing-SD toast and copies nothing.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			log(TAG, "Can not found external storage.");
			Toast.makeText(mCtx, R.string.msg_missing_sd, Toast.LENGTH_SHORT).show();
			return;
		}

		try {			
			// If the application directory on the external storage does not exist, create it
			File sdcard = Environment.getExternalStorageDirectory();
			File destination = new File(sdcard, "tapshopper");
			// mkdir returns false when the folder already exists, so the log line marks first
			// creation only.
			if (destination.mkdir()) {
				log(TAG, "Application data directory created");				
			}
			
			File myFile;
			// The source follows the location DatabaseHelper chose: the app database directory
			// when local, dbPathToUse otherwise.
			if (useLocal) {
				myFile = mCtx.getDatabasePath(DATABASE_NAME);
			}
			else {
				myFile = new File(dbPathToUse);
			}			
			File myBackup = new File(Environment.getExternalStorageDirectory(), BACKUP_FILE_NAME);
			
			// Overwrites any earlier backup. On an IOException no success toast appears and the
			// error is only printed.
			_copyFile(myFile, myBackup);			

			Toast.makeText(mCtx, R.string.msg_backup_success, Toast.LENGTH_SHORT).show();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (java.io.IOException e2) {
			e2.printStackTrace();
		}
	}
	
	public void restore() {
		
		log(TAG, "restore database");

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			log(TAG, "Can not found external storage.");
			Toast.makeText(mCtx, R.string.msg_missing_sd, Toast.LENGTH_SHORT).show();

			return;
		}

		try {
			File myBackup = new File(Environment.getExternalStorageDirectory(), BACKUP_FILE_NAME);
			log(TAG, "backup database -> " + myBackup);
			
			if (myBackup.exists()){
				// Closing first means no connection from this adapter has the file open while it
				// is overwritten.
				close();
				log(TAG, "database close ");
			
				File myFile;
				if (useLocal) {
					myFile = mCtx.getDatabasePath(DATABASE_NAME);
					log(TAG, "database path -> " + myFile);					
				}
				else {
					myFile = new File(dbPathToUse);
					log(TAG, "database path -> " + myFile);					
				}
				
				try {
					_copyFile(myBackup, myFile);
				}
				finally {
					// open() runs even when the copy throws, so the adapter keeps a working
					// connection. It also builds a new helper, which rereads the location
					// preference.
					open();
				}

				// Reached only if the copy succeeded; an exception jumps to the catch clauses
				// after open() has run.
				Toast.makeText(mCtx, R.string.msg_restore_success, Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(mCtx, R.string.msg_missing_backup, Toast.LENGTH_SHORT).show();
			}
		}
		catch (FileNotFoundException e) {
			log(TAG, "File not found -> " + e.getMessage());
			e.printStackTrace();
		}
		catch (java.io.IOException e2) {
			log(TAG, "File not found -> " + e2.getMessage());
			e2.printStackTrace();
		}
	}

	
	///////////////////////////////////////////////////////////////
	// public transfer db directon   
	///////////////////////////////////////////////////////////////	
	public void transfer(int direct) {

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			log(TAG, "Can not found external storage.");
			Toast.makeText(mCtx, R.string.msg_missing_sd, Toast.LENGTH_SHORT).show();

			return;
		}

		try {
			// If the directory on the external storage does not exist, create it
			File sdcard = Environment.getExternalStorageDirectory();
			File destination = new File(sdcard, "tappmt");
			if (destination.mkdir()) {
				log(TAG, "Application data directory created");
			}

			// The local side is always the app database directory and the external side is always
			// tapshopper/tapshop.db under the storage root, whatever useLocal says.
			File localFile = mCtx.getDatabasePath(DATABASE_PATH_LOCAL);
			File externalFile = new File(sdcard, DATABASE_PATH_EXTERNAL);
			// For example, direct 0 copies local to external, 1 copies external to local, and 2 or
			// -1 copy nothing.
			switch (direct) {
			case DATABASE_TRANSFER_TO_EXTERNAL:
				_copyFile(localFile, externalFile);
				break;
			case DATABASE_TRANSFER_TO_LOCAL:
				_copyFile(externalFile, localFile);
				break;
			default:
				break;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (java.io.IOException e2) {
			e2.printStackTrace();
		}
	}
	///////////////////////////////////////////////////////////////
	// public debug utilitis log   
	///////////////////////////////////////////////////////////////	
	public static void log(String tag, String msg){
		// IS_DEBUG is a compile-time constant, so with it false the Log.d call is skipped
		// entirely.
		if (IS_DEBUG) {
			Log.d(tag, msg);	
		}
	}

	///////////////////////////////////////////////////////////////
	// public category table operations   
	///////////////////////////////////////////////////////////////
	public static class Category {
		/**
		 * Ids are SQLite rowids from INTEGER PRIMARY KEY, and Items.CATEGORY refers to them.
		 * getAll sorts by category_name.
		 */
		public final static String TABLE_NAME = "categories";
		public final static String ID = "_id";
		public final static String NAME = "category_name";
		public final static String[] FIELDS = {
			ID, NAME
		};
		
		public static long insert(SQLiteDatabase db, ContentValues values) {
			return db.insert(TABLE_NAME, null, values);
		}

		public static long update(SQLiteDatabase db, long row_id, ContentValues values) {
			return db.update(TABLE_NAME, values, "_id=?", new String[]{Long.toString(row_id)});
		}
		
		public static long delete(SQLiteDatabase db, long row_id) {
			return db.delete(TABLE_NAME, "_id=?", new String[]{Long.toString(row_id)});
		}

		public static Cursor getAll(SQLiteDatabase db) {
			return db.query(TABLE_NAME, FIELDS, null, null, null, null, NAME);
		}
		
		public static Cursor getById(SQLiteDatabase db, long row_id) {
			return db.query(TABLE_NAME, FIELDS, "_id=?", new String[]{Long.toString(row_id)}, null, null, null);
		}
	}

	///////////////////////////////////////////////////////////////
	// public items table operations   
	///////////////////////////////////////////////////////////////	
	public static class Items{
		/**
		 * Row states: done=0 means still to buy, done=1 with a null list_id means in the cart, and
		 * done=1 with a list_id means setCheckout has moved the item into that list.
		 */
		public final static String TABLE_NAME = "items";
	
		public final static String ID = "_id";
		public final static String NAME = "item_name";
		public final static String BARCODE = "barcode";
		public final static String CATEGORY = "category_id";
		public final static String PRICE = "price";
		public final static String QTY = "qty";		
		public final static String AMOUNT = "amount";
		public final static String DONE = "done";
		public final static String LIST = "list_id";//relative list identify
		public final static String BUY_DATE = "buy_date";

		public final static String[] FIELDS = {
			ID, NAME, BARCODE, CATEGORY, PRICE, QTY, AMOUNT, DONE, LIST, BUY_DATE
		};
		
		public static long insert(SQLiteDatabase db, ContentValues values) {
			return db.insert(TABLE_NAME, null, values);
		}

		public static long update(SQLiteDatabase db, long row_id, ContentValues values) {
			return db.update(TABLE_NAME, values, "_id=?", new String[]{Long.toString(row_id)});
		}

		public static long delete(SQLiteDatabase db, long row_id) {
			return db.delete(TABLE_NAME, "_id=?", new String[]{Long.toString(row_id)});
		}
		
		public static Cursor getAll(SQLiteDatabase db) {
			return db.query(TABLE_NAME, FIELDS, null, null, null, null, ID);
		}	

		public static Cursor getById(SQLiteDatabase db, long row_id) {
			return db.query(TABLE_NAME, FIELDS, "_id=?", new String[]{Long.toString(row_id)}, null, null, null);
		}

		public static Cursor getByCategory(SQLiteDatabase db, long category_id) {
			// Returns unbought items (done=0) of one category.
			return db.query(TABLE_NAME, FIELDS, DONE+"=0 and "+CATEGORY+"=?", new String[]{Long.toString(category_id)}, null, null, null);
		}
		
		public static Cursor getByList(SQLiteDatabase db, long list_id) {
			// Returns checked-out items of one list; unbought items that share the list_id are
			// excluded.
			return db.query(TABLE_NAME, FIELDS, DONE+"=1 and "+LIST+"=?", new String[]{Long.toString(list_id)}, null, null, null);
		}
		
		public static Cursor getDistinctAll(SQLiteDatabase db) {
			// Returns one row per distinct name among checked-out items, in alphabetical order.
			// Cart and unbought items do not contribute.
			String sql = "select distinct "+NAME+" from " + TABLE_NAME + 
										" where "+DONE+"=1 and "+LIST+" is not null order by " + NAME;
			return db.rawQuery(sql, new String[]{});
		}
		public static Cursor getCart(SQLiteDatabase db){
			// Returns names only, sorted. An empty selectionArgs array is passed because the
			// clause has no placeholders.
			return db.query(TABLE_NAME, 
										new String[]{NAME}, 
										DONE+"=1 and " + LIST + " is null", 
										new String[]{}, null, null, NAME);
		}	

		public static Cursor getCartByCategory(SQLiteDatabase db, long category_id) {
			return db.query(TABLE_NAME, 
										FIELDS, 
										DONE+"=1 and "+LIST+" is null and "+CATEGORY+"=?", 
										new String[]{Long.toString(category_id)}, 
										null, null, null);
		}

		public static Cursor getByName(SQLiteDatabase db, String value){

			// Matches value anywhere in the name through LIKE %value%, so a % or _ in value also
			// acts as a wildcard, and SQLite's LIKE ignores ASCII case. Since only done=1 is
			// required, cart items appear as well as checked-out ones, newest buy_date first.
			return db.query(TABLE_NAME, 
										FIELDS, 
										DONE+"=1 and "+NAME+" like ?", 
										new String[]{"%"+value+"%"}, 
										null, null, "buy_date desc");
		}	

		public static Cursor getByBarCode(SQLiteDatabase db, String code){

			return db.query(TABLE_NAME, 
										FIELDS, 
										DONE+"=1 and "+BARCODE+"=?", 
										new String[]{code}, 
										null, null, "buy_date desc");
		}


		public static int setCheckout(SQLiteDatabase db, ContentValues values){
			// Updates every cart row in one statement and returns how many were stamped; 0 means
			// the cart was empty.
			return db.update(TABLE_NAME, values, DONE+"="+1+" and "+LIST + " is null", null);
		}
		
		public static long delByList(SQLiteDatabase db, long row_id){
			return db.delete(TABLE_NAME, LIST+"=?", new String[]{Long.toString(row_id)});
		}

		
	}	

	///////////////////////////////////////////////////////////////
	// public lists table operations   
	///////////////////////////////////////////////////////////////	
	public static class Lists{
		/**
		 * TOTAL maps to a column named amount, the same column name Items uses for its per-item
		 * amount.
		 */
		public final static String TABLE_NAME = "lists";
		
		public final static String ID = "_id";
		public final static String NAME = "list_name";
		public final static String PLACE = "place";
		public final static String GPS = "gps";
		public final static String TOTAL = "amount";
		public final static String BUY_DATE = "buy_date";

		public final static String[] FIELDS = {
			ID, NAME, PLACE, GPS, TOTAL, BUY_DATE
		};
		
		public static long insert(SQLiteDatabase db, ContentValues values) {
			return db.insert(TABLE_NAME, null, values);
		}
		
		public static long update(SQLiteDatabase db, long row_id, ContentValues values) {
			return db.update(TABLE_NAME, values, "_id=?", new String[]{Long.toString(row_id)});
		}

		public static long delete(SQLiteDatabase db, long row_id) {
			return db.delete(TABLE_NAME, "_id=?", new String[]{Long.toString(row_id)});
		}

		public static Cursor getAll(SQLiteDatabase db) {
			return db.query(TABLE_NAME, FIELDS, null, null, null, null, ID);
		}

		public static Cursor getById(SQLiteDatabase db, long row_id) {
			return db.query(TABLE_NAME, FIELDS, "_id=?", new String[]{Long.toString(row_id)}, null, null, null);
		}
	}
	
	///////////////////////////////////////////////////////////////
	// public store table operations   
	///////////////////////////////////////////////////////////////	
	public static class Store{
		public final static String TABLE_NAME = "stores";

		public final static String ID = "_id";
		public final static String NAME = "store_name";

		public final static String[] FIELDS = {
			ID, NAME
		};

		public static long insert(SQLiteDatabase db, ContentValues values) {
			return db.insert(TABLE_NAME, null, values);
		}
		
		public static long update(SQLiteDatabase db, long row_id, ContentValues values) {
			return db.update(TABLE_NAME, values, "_id=?", new String[]{Long.toString(row_id)});
		}

		public static long delete(SQLiteDatabase db, long row_id) {
			return db.delete(TABLE_NAME, "_id=?", new String[]{Long.toString(row_id)});
		}

		public static Cursor getAll(SQLiteDatabase db) {
			return db.query(TABLE_NAME, FIELDS, null, null, null, null, NAME);
		}

		public static Cursor getById(SQLiteDatabase db, long row_id) {
			return db.query(TABLE_NAME, FIELDS, "_id=?", new String[]{Long.toString(row_id)}, null, null, null);
		}
		
		public static boolean isExistsByName(SQLiteDatabase db, String item){
			// Exact match on store_name, case-sensitive under SQLite's default collation. Only
			// existence matters, so the fetched row is discarded.
			Cursor c = db.query(TABLE_NAME, FIELDS, "store_name=?", new String[]{item}, null, null, null);
			boolean result = c.moveToFirst();
			c.close();
			
			return result;
		}			
	}	
	
	public static class Oftens{
		/**
		 * Has no category or list columns. Files older than version 3 get this table from
		 * onUpgrade.
		 */
		public final static String TABLE_NAME = "oftens";
		
		public final static String ID = "_id";
		public final static String NAME = "item_name";
		public final static String BARCODE = "barcode";
		public final static String PRICE = "price";

		public final static String[] FIELDS = {
			ID, NAME, BARCODE, PRICE
		};
		
		public static long insert(SQLiteDatabase db, ContentValues values) {
			return db.insert(TABLE_NAME, null, values);
		}

		public static long update(SQLiteDatabase db, long row_id, ContentValues values) {
			return db.update(TABLE_NAME, values, "_id=?", new String[]{Long.toString(row_id)});
		}
		
		public static long delete(SQLiteDatabase db, long row_id) {
			return db.delete(TABLE_NAME, "_id=?", new String[]{Long.toString(row_id)});
		}

		public static Cursor getAll(SQLiteDatabase db) {
			return db.query(TABLE_NAME, FIELDS, null, null, null, null, ID);
		}
		
		public static Cursor getById(SQLiteDatabase db, long row_id) {
			return db.query(TABLE_NAME, FIELDS, "_id=?", new String[]{Long.toString(row_id)}, null, null, null);
		}
	}	
	///////////////////////////////////////////////////////////////
	// class DataBaseHelper   
	///////////////////////////////////////////////////////////////
	private static class DatabaseHelper extends SQLiteOpenHelper{
		/**
		 * Connection opened directly from dbPathToUse in external mode; in local mode the base
		 * class manages its own connection instead.
		 */
		private SQLiteDatabase mDatabase = null;
		/**
		 * Set while a connection is being opened, so a reentrant call from onCreate, onUpgrade or
		 * onOpen throws instead of looping.
		 */
		private boolean mIsInitializing = false;

		public DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
					
			// Creates the tapshopper folder on external storage every time a helper is built,
			// whichever location is then chosen.
			File sdcard = Environment.getExternalStorageDirectory();
			File destination = new File(sdcard, "tapshopper");
			if (destination.mkdir()) {
				log(TAG, "Application data directory created");				
			}

			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			// Example: an absent preference gives useLocal true and the local name. A true
			// preference with the folder present gives the external path. A true preference with
			// the folder missing, for instance because mkdir failed, falls back to local.
			useLocal = !settings.getBoolean(PREFS_PARAM_USE_SDCARD, false);
		
			if (destination.exists() && !useLocal) {
				useLocal = false;
				dbPathToUse = new File(sdcard, DATABASE_PATH_EXTERNAL).getPath();
			}
			else {
				useLocal = true;
				// In local mode the base class resolves DATABASE_NAME in the app database
				// directory, so this bare name is not used for opening.
				dbPathToUse = DATABASE_PATH_LOCAL;
			}
		}

		@Override
		public synchronized SQLiteDatabase getReadableDatabase() {
			SQLiteDatabase result;

			// Local mode defers entirely to SQLiteOpenHelper; the external branch repeats the same
			// steps against dbPathToUse.
			if (useLocal) {
				result = super.getReadableDatabase();
			}
			else {
				// Any open connection, writable or read-only, is reused.
				if (mDatabase != null && mDatabase.isOpen()) {
					result = mDatabase;
				}
				else {

					if (mIsInitializing) {
				        throw new IllegalStateException("getReadableDatabase called recursively");
				    }

				    try {
				    	// A writable connection is preferred, and only its failure leads to the
				    	// read-only path.
				    	result = getWritableDatabase();
				    }
				    catch (SQLiteException e) {
				    	Log.e(TAG, "Couldn't open " + DATABASE_NAME + " for writing (will try read-only):", e);

				    	// fall back to a read-only connection
						SQLiteDatabase db = null;
					   
					    try {
					        mIsInitializing = true;

					        db = SQLiteDatabase.openDatabase(dbPathToUse, null, SQLiteDatabase.OPEN_READONLY);
					        
					        // A read-only file cannot be created or upgraded, so any version other
					        // than 3 is refused. For example, a version-2 file on read-only
					        // storage throws here.
					        if (db.getVersion() != DATABASE_VERSION) {
					            throw new SQLiteException("Can't upgrade read-only database from version " +
					            		db.getVersion() + " to " + DATABASE_VERSION + ": "
					            		+ dbPathToUse);
					        }
					     
					        onOpen(db);
					        
					        Log.w(TAG, "Opened " + DATABASE_NAME + " in read-only mode");
					        mDatabase = db;
					        result = mDatabase;
					    }
					    finally {
					    	mIsInitializing = false;
					    	// After a failure, the opened but unused handle is closed. On success
					    	// the handle is now mDatabase and stays open.
					    	if (db != null && db != mDatabase) { 
					    		db.close();
					    	}
					    }
				    }

				}
			}

			return result;
		}

		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			SQLiteDatabase result;

			if (useLocal) {
				result = super.getWritableDatabase();
			}
			else {
				// A cached read-only connection is not reused; the branch below replaces it with a
				// writable one.
				if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
					result = mDatabase;
				}
				else {
					 if (mIsInitializing) {
				         throw new IllegalStateException("getWritableDatabase called recursively");
				     }
					 boolean success = false;
					 SQLiteDatabase db = null;
					 try {
						 mIsInitializing = true;
						 // Creates the file if it is absent, and a new file has user version 0.
						 db = SQLiteDatabase.openOrCreateDatabase(dbPathToUse, null);
						 int version = db.getVersion();
		
						 if (version != DATABASE_VERSION) {
							 // Schema creation or upgrade commits together with the version bump.
							 // If onCreate or onUpgrade throws, everything rolls back and the old
							 // version remains, so the next open retries.
							 db.beginTransaction();
			
							 try {
								 if (version == 0) {
									 onCreate(db);
								 }
								 else {
									 onUpgrade(db, version, DATABASE_VERSION);
								 }
								
								 db.setVersion(DATABASE_VERSION);
								 db.setTransactionSuccessful();
							 }
							 finally {
								 db.endTransaction();
							 }
						 }
						 
						 onOpen(db);
						 success = true;
						 result = db;
					 }
					 finally {
						 mIsInitializing = false;
						 if (success) {
							 // The previous connection, possibly read-only, is closed only after
							 // the new one has opened successfully.
							 if (mDatabase != null) {
								 try { mDatabase.close(); } catch (Exception e) { }
							 }
							 result = db;
							 mDatabase = db;
						 } 
						 else {
							 // A failed open leaves mDatabase untouched and releases the
							 // half-opened handle before the exception propagates.
							 if (db != null) db.close();
						 }
					 }
				}
			}

			return result;
		}

		@Override
		public synchronized void close() {
			// Closes the external-mode connection, while super.close() handles the local one.
			if (mDatabase != null) {
				mDatabase.close();
			}

			super.close();
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {

			// Runs inside getWritableDatabase's version transaction and reads default names
			// through the static mCtx, so a TsDbAdapter must have been constructed first. Category
			// and store rows get ids 1, 2, 3 and so on, in resource-array order.
			ContentValues values = new ContentValues();
			
			///////////////////////////////////////////////////////////////
			// create category table and set default items for category 
			///////////////////////////////////////////////////////////////
			String category_sql = "CREATE TABLE " + Category.TABLE_NAME + " ("+
					Category.ID+" INTEGER PRIMARY KEY,"+
					Category.NAME+" VARCHAR(20)" + ")";

			db.execSQL(category_sql);
			String _values[] = mCtx.getResources().getStringArray(R.array.db_category);		
			for (int i=0;i<_values.length;i++) {
				// The same ContentValues is reused, so clear() keeps each insert to a single name.
				values.clear();
				values.put(Category.NAME,_values[i]);
				db.insert(Category.TABLE_NAME, null, values);
			}
			///////////////////////////////////////////////////////////////
			// create store table and set default items for store 
			///////////////////////////////////////////////////////////////
			String store_sql = "CREATE TABLE " + Store.TABLE_NAME + " (" +
					Store.ID+" INTEGER PRIMARY KEY,"+
					Store.NAME+" VARCHAR(20)" +				
					")";
			db.execSQL(store_sql);
			_values = mCtx.getResources().getStringArray(R.array.db_store);	
			for (int i=0;i<_values.length; i++) {
				values.clear();
				values.put(Store.NAME, _values[i]);
				db.insert(Store.TABLE_NAME, null, values);	
			}
			///////////////////////////////////////////////////////////////
			// create items table   
			///////////////////////////////////////////////////////////////
			String item_sql = "CREATE TABLE " + Items.TABLE_NAME + " (" +
					          Items.ID + " INTEGER PRIMARY KEY," +
					          Items.NAME + " VARCHAR(50)," +
				              Items.BARCODE + " VARCHAR(15) ," +						  
					          Items.CATEGORY + " INTEGER ," +
					          Items.PRICE + " NUMERIC ," +
					          Items.QTY + " NUMERIC ," +						  
					          Items.AMOUNT + " NUMERIC ," +
					          Items.DONE + " TINYINT," +					  
					          Items.LIST + " INTEGER," +//relative list identify
					          Items.BUY_DATE + " DATE" +//item buy time
					          ")";
						  
			db.execSQL(item_sql);

			///////////////////////////////////////////////////////////////
			// create shopping list table
			///////////////////////////////////////////////////////////////
			String list_sql = "CREATE TABLE " + Lists.TABLE_NAME + " (" +
					          Lists.ID + " INTEGER PRIMARY KEY," + 
					          Lists.NAME + " VARCHAR(10) ," +
					          Lists.PLACE + " VARCHAR(50) ," +
							  Lists.GPS + " VARCHAR(50) ," +
							  Lists.TOTAL + " NUMERIC ," +
							  Lists.BUY_DATE + " DATE" +
							  ")";
			db.execSQL(list_sql);			

			///////////////////////////////////////////////////////////////
			// create oftens table
			///////////////////////////////////////////////////////////////
			String often_sql = "CREATE TABLE " + Oftens.TABLE_NAME + " (" +
					          Oftens.ID + " INTEGER PRIMARY KEY," + 
					          Oftens.NAME + " VARCHAR(50)," +
						      Oftens.BARCODE + " VARCHAR(15) ," +
							  Oftens.PRICE + " NUMERIC " +				
							  ")";

			// oftens is created here as well, so a fresh version-3 file matches what onUpgrade
			// builds for older files.
			db.execSQL(often_sql);
			
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			///////////////////////////////////////////////////////////////
			// create oftens table
			///////////////////////////////////////////////////////////////
			if (oldVersion < 3) {
				// Example: a version-1 or version-2 file gets the oftens table here. A version-3
				// file never reaches onUpgrade because its version already matches.
				String often_sql = "CREATE TABLE " + Oftens.TABLE_NAME + " (" +
				          Oftens.ID + " INTEGER PRIMARY KEY," + 
				          Oftens.NAME + " VARCHAR(50)," +
					      Oftens.BARCODE + " VARCHAR(15) ," +
						  Oftens.PRICE + " NUMERIC " +				
						  ")";
	
				db.execSQL(often_sql);
			}		
		}		
	}

	
	///////////////////////////////////////////////////////////////
	// class Exporter   
	///////////////////////////////////////////////////////////////
	class Exporter {
		/**
		 * Only column values are escaped. Database, table and column names go into single-quoted
		 * attributes as given.
		 */
		private BufferedOutputStream _bos;

	    public Exporter() throws FileNotFoundException {
	    	this(new BufferedOutputStream(mCtx.openFileOutput(EXPORT_FILE_NAME, Context.MODE_WORLD_READABLE)));
	    }
	    
	    public Exporter(BufferedOutputStream bos){
	    	_bos = bos;
	    }
	    
	    /**
	     * Closes the underlying stream, which flushes the buffered bytes.
	     */
	    public void close() throws IOException {
	 	   if (_bos != null) _bos.close();
	    }
		   
	    private static final String START_DB = "<export-database name='";
	    private static final String END_DB = "</export-database>";
	    private static final String START_TABLE = "<table name='";
	    private static final String END_TABLE = "</table>";
	    private static final String START_ROW = "<row>";
	    private static final String END_ROW = "</row>";
	    private static final String START_COL = "<col name='";
	    private static final String END_COL = "</col>";    
	    private static final String CLOSING_WITH_TICK = "'>";
	    
	    public void startDbExport(String dbName) throws IOException{
	 	   //must be called before any other export operation
	 	   String stg = START_DB + dbName + CLOSING_WITH_TICK;
	 	   // No XML declaration is written, so the output begins directly with the export-database
	 	   // element, whose name attribute holds the database path.
	 	   _bos.write(stg.getBytes());
	    }
	    public void endDbExport() throws IOException{
	 	   _bos.write(END_DB.getBytes());
	    }
	    public void startTable(String tableName) throws IOException{
	 	   String stg = START_TABLE + tableName + CLOSING_WITH_TICK;
	 	   _bos.write(stg.getBytes());
	    }

	    public void endTable() throws IOException{
	 	   _bos.write(END_TABLE.getBytes());    	
	    }

	    public void startRow() throws IOException{
	 	   _bos.write(START_ROW.getBytes());
	    }

	    public void endRow() throws IOException{
	 	   _bos.write(END_ROW.getBytes());
	    }

	    public void addColumn(String name, String val) throws IOException{
	 	   if (val == null) return; // a null value is left out of the row
	 	   // For example, name price with value 3&4 gives <col name='price'>3&amp;4</col>. The
	 	   // bytes use the platform default charset.
	 	   String stg = START_COL + name + CLOSING_WITH_TICK + TextUtils.htmlEncode(val) + END_COL;
	 	   _bos.write(stg.getBytes());
	    }		
	}


}
