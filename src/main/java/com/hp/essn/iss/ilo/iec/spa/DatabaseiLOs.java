/*
 * Stores server entries in two SQLite tables with identical columns, all_table and history_table,
 * and offers query, insert, update, delete and reorder helpers over them. Each public method opens
 * the database through the helper's getReadableDatabase or getWritableDatabase, so no connection
 * is kept in a field. Methods that take a map copy only the keys listed in FIELDS into
 * ContentValues, so _id is never written from a caller's map. updateRecords moves row contents
 * through updateSpecialRecord inside a single transaction.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class DatabaseiLOs extends SQLiteOpenHelper
{

	  /**
	   * This helper and DatabaseiLOsFields use the same file name and version, so both open and
	   * upgrade one database and must agree on its schema.
	   */
	  private static final String DATABASE_NAME = "ilos_db";  
	  private static final int DATABASE_VERSION = 2;  
	  public static final String TABLE_NAME_ALL = "all_table";
	  public static final String TABLE_NAME_HISTORY = "history_table";
	  // string, used in context;
	  public static final String ID = "_id";
	  public static final String IP = "ip";
	  public static final String MACHINE = "machine";
	  public static final String USERNAME = "username";
	  public static final String PASSWORD = "password";
	  public static final String HOST = "HOST";
	  public static final String VERSION = "VERSION";
	  public static final String ISSAVE = "issave";
	  public static final String ISFAVORITE = "isfavorite";
	  public static final String ISFIRSTCREATE = "isfirstcreate";
	  public static final String ISCONNECTED = "isconnected";
		/**
		 * Column names, without _id, that map-based writers copy from a caller's map and that
		 * updateRecords reads from a cursor; a key not listed here is silently dropped, so a new
		 * column needs adding here as well as in onCreate and onUpgrade.
		 */
		public static final String[] FIELDS = {
			"ip",
			"machine",
			"username",
			"password",
			"HOST",
			"VERSION",
			"issave",
			"isfavorite",
			"isfirstcreate",
			"isconnected",
		  };
	public DatabaseiLOs (Context context)
	{       
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		DebugLog.LogD("Database","begin");
		// HOST and VERSION sit after machine in a fresh table but are appended last by an upgrade
		// from version 1, so column positions differ between installs; only _id is reliably at
		// index 0, which is why the other reads look columns up by name.
		String create_alltable = "Create table "+TABLE_NAME_ALL+" ("+
								"_id integer primary key autoincrement,"+
								"ip text, "+
								"machine text, "+
								"HOST text, "+
								"VERSION text, "+
								"username text, "+
								"password text, "+
								"issave text, "+
								"isfavorite text, "+
								"isfirstcreate text, "+
								"isconnected text );";
		db.execSQL(create_alltable);//Create the table
		
		String create_historytable = "Create table "+TABLE_NAME_HISTORY+" ("+
								"_id integer primary key autoincrement,"+
								"ip text, "+
								"machine text, "+
								"HOST text, "+
								"VERSION text, "+
								"username text, "+
								"password text, "+
								"issave text, "+
								"isfavorite text, "+
								"isfirstcreate text, "+
								"isconnected text );";
		db.execSQL(create_historytable);//Create the table
		DebugLog.LogD("Database","create ok");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 tables get HOST and VERSION added in place, and existing rows hold NULL in
		// them; any other older version loses every row, because both tables are dropped and
		// rebuilt by onCreate.
		if (oldVersion == 1) {

			db.execSQL("ALTER TABLE " + TABLE_NAME_ALL + " ADD COLUMN " + HOST + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME_ALL + " ADD COLUMN " + VERSION + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME_HISTORY + " ADD COLUMN " + HOST + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME_HISTORY + " ADD COLUMN " + VERSION + " TEXT");

		} else {
			String ALL_DROP_TABLE = " DROP TABLE IF EXISTS " + TABLE_NAME_ALL;

			db.execSQL(ALL_DROP_TABLE);

			String HISTORY_DROP_TABLE = " DROP TABLE IF EXISTS " + TABLE_NAME_HISTORY;

			db.execSQL(HISTORY_DROP_TABLE);

			//create a new table

			onCreate(db);
		}
	}
	
	//select from
	public Cursor selectAll ()
	{
		Cursor mycursor = null;
		SQLiteDatabase mysqldb = this.getReadableDatabase();		
		// Null columns select every column with _id first, ordered by highest _id first; the
		// caller owns the returned cursor and must close it.
		mycursor = mysqldb.query(TABLE_NAME_ALL, null, null, null, null, null, " _id desc");
		return mycursor;
	}
	
	//select favorite entires
	public Cursor selectFavorite()
	{
		// Only rows whose isfavorite is exactly YES match, since SQLite's default collation is
		// case-sensitive; yes or Yes are left out.
		String select = "select * from " + TABLE_NAME_ALL + " where isfavorite='YES' order by _id desc";
		SQLiteDatabase mysqldb = this.getReadableDatabase();	
		Cursor mycursor = mysqldb.rawQuery(select, null);
		return mycursor;
	}	
	
	//select all history entries
	public Cursor selectHistory ()
	{
		Cursor mycursor = null;
		SQLiteDatabase mysqldb = this.getReadableDatabase();		
		mycursor = mysqldb.query(TABLE_NAME_HISTORY, null, null, null, null, null, " _id desc");
		return mycursor;
	}
	
	//select from ip and return cursor
	public Cursor selectfromip(String ip)
	{
		// COLLATE NOCASE makes the ip comparison ignore ASCII case, so an entry stored in one case
		// is found when given in another; the ip-keyed delete and update methods use plain
		// equality and do not.
		String selection = "select * from " + TABLE_NAME_ALL + 
		                   " where ip=?" +
		                   " COLLATE NOCASE";
		DebugLog.LogD("Database","selection:"+ selection);		              
		SQLiteDatabase mysqldb = this.getReadableDatabase();		

		// The ip is bound as an argument rather than spliced into the SQL text, so quotes inside
		// it stay part of the value.
		Cursor mycursor = mysqldb.rawQuery(selection, new String[] { ip });
		return mycursor;
	}
		
	public long insertHistory (Map<String, String> content)
	{
		SQLiteDatabase  mysqldb = this.getWritableDatabase();		
		
		ContentValues cv = new ContentValues();
		// Keys in content but not in FIELDS are ignored, a FIELDS key missing from content leaves
		// that column NULL, and _id is assigned by autoincrement.
		for (String key : FIELDS) {
			if (content.containsKey(key)) {
				cv.put(key, content.get(key));
			}
		}
		// Returns the new row id, or -1 if SQLite rejects the insert.
		long row = mysqldb.insert(TABLE_NAME_HISTORY, null, cv);

		return row;
	}
	

	public long insert (Map<String, String> content)
	{
		SQLiteDatabase  mysqldb = this.getWritableDatabase();		

		ContentValues cv = new ContentValues();
		for (String key : FIELDS) {
			if (content.containsKey(key)) {
				cv.put(key, content.get(key));
			}
		}
		// Same copy rules as insertHistory but into all_table; nothing here stops two rows sharing
		// one ip, so ip-keyed updates and deletes later affect all of them.
		long row = mysqldb.insert(TABLE_NAME_ALL, null, cv);

		return row;
	}	

	public void testInsert()
	{
		// Writes 1000 generated rows into each table inside one transaction, committed together by
		// setTransactionSuccessful and endTransaction.
		SQLiteDatabase db = this.getWritableDatabase();		
		db.beginTransaction();		
		String addr ="";
		for (int i=0 ;i< 1000;i++)
		{
			// Even i ends a numeric address with (i+1)/2, e.g. i=0 gives 0, i=2 gives 1 and i=4
			// gives 2; odd i ends a name with i+200, e.g. i=1 gives 201.
			if (i%2==0)
				addr = "10.190.22." + (((i+1))/2);
			else
				addr = "com.hp.essn.iss.ilo.iec.spa.prd" + (i+200);
			
			
			// encrypt user and password
			String encodedusername = "";
			String encodedpassword = "";
			// If encryption throws, the empty strings remain and are stored as username and
			// password.
			try {
							
					encodedusername = SimpleEncrypt.encrypt(SimpleEncrypt.SEED, "Administrator");
					encodedpassword = SimpleEncrypt.encrypt(SimpleEncrypt.SEED, "11111111");
					
			} catch (Exception e) {
						e.printStackTrace();
			}
			
			Map<String, String> content = new HashMap<String,String>();
			content.put(IP, addr);
			content.put(MACHINE, "ProLiant DL855 G8");
			content.put(USERNAME, encodedusername);
			content.put(PASSWORD, encodedpassword);
			content.put(ISSAVE, "YES");
			content.put(ISFAVORITE, "YES");
			content.put(ISFIRSTCREATE, "NO");
			content.put(ISCONNECTED, "YES");
			ContentValues cv = new ContentValues();

			// The same ContentValues goes to both tables, so each history row mirrors its
			// all_table row; HOST and VERSION are not set and stay NULL.
			for (String key : content.keySet()) {
				cv.put(key, content.get(key));
			}
			db.insert(TABLE_NAME_ALL, null, cv);
			db.insert(TABLE_NAME_HISTORY, null, cv);
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public void deleteHistory (String ip)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		// Removes every history row whose ip equals this one exactly, so duplicates go together.
		String where = IP + "=?";
		String[] whereValue = {ip};
		mysqldb.delete(TABLE_NAME_HISTORY, where, whereValue);	
	}
	
	public void deleteAllRecordsHistory()
	{
		SQLiteDatabase  mysqldb = this.getWritableDatabase();		
		// A null where clause deletes all rows of history_table; all_table is untouched.
		mysqldb.delete(TABLE_NAME_HISTORY, null, null);
	}
	
	public void deleteHistory (int id)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		// The id is bound as text; the integer affinity of _id still lets it match the numeric
		// key.
		String where = ID + "=?";
		String[] whereValue = {Integer.toString(id)};
		mysqldb.delete(TABLE_NAME_HISTORY, where, whereValue);		
	}

	public void delete (String ip)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		String where = IP + "=?";
		String[] whereValue = {ip};
		mysqldb.delete(TABLE_NAME_ALL, where, whereValue);	
	}
	
	public void delete (int id)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		String where = ID + "=?";
		String[] whereValue = {Integer.toString(id)};
		mysqldb.delete(TABLE_NAME_ALL, where, whereValue);
		
	}
	

	public void update (String ip, Map<String, String> content)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		// Only FIELDS keys from content are written, so _id and any column absent from the map
		// keep their values; every all_table row with this ip is changed.
		String where = IP + "=?";
		String[] whereValue = {ip};
		ContentValues cv = new ContentValues();
		for (String key : FIELDS) {
			if (content.containsKey(key)) {
				cv.put(key, content.get(key));
			}
		}
		mysqldb.update(TABLE_NAME_ALL, cv, where, whereValue);	
	}
	
	public void updateField (String ip, String key, String value)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		String where = IP + "=?";
		String[] whereValue = {ip};
		ContentValues cv = new ContentValues();
		// The key is used as a column name directly, without the FIELDS filter, so the caller must
		// pass one of the column constants.
		cv.put(key, value);
		mysqldb.update(TABLE_NAME_ALL, cv, where, whereValue);	
	}
	
	// updateRecords, update records
	public void updateRecords (int start, int end, Cursor mycursor)
	{
		// Moves the contents of the row at cursor position start to position end and shifts the
		// rows in between one place toward start, while each _id stays put; column 0 of mycursor
		// must be _id, as in selectAll. E.g. positions 1..3 with start=1, end=3 end up holding the
		// old contents of 2, 3, 1.
		SQLiteDatabase mysqldb = this.getWritableDatabase();
		mysqldb.beginTransaction();		
		// If any step throws, endTransaction in finally runs without setTransactionSuccessful and
		// all row changes are rolled back.
		try {
		mycursor.moveToPosition (start);
		//read source table
		Map<String, String> contentsfrom = new HashMap<String,String>();
		for (String f : FIELDS) {
			contentsfrom.put(f, mycursor.getString(mycursor.getColumnIndex(f)));
		}
		// The end row is captured before any write because its slot is overwritten first, and its
		// old contents must still land in the neighbouring slot on the last pass.
		mycursor.moveToPosition (end);
		Map<String, String> contentsto = new HashMap<String,String>();
		for (String f : FIELDS) {
			contentsto.put(f, mycursor.getString(mycursor.getColumnIndex(f)));
		}
		//begin to update
		int from =0;
		int id = 0;
		// When start equals end, the else branch writes the row's own contents back and its loop
		// does not run, so nothing changes.
		if (end > start)
		{
			mycursor.moveToPosition (end);
			id = mycursor.getInt(0); // 0 is id
			updateSpecialRecord (mysqldb, id, contentsfrom);
			// Each pass fills position from with the contents of from+1; the pass reaching end
			// uses the saved contentsto instead of rereading that row.
			for (from=start; from < end; from++)
			{
				mycursor.moveToPosition(from);
				id = mycursor.getInt(0); // 0 is id
				if (from+1 == end)
				{
					updateSpecialRecord (mysqldb, id, contentsto);
					break;
				}
				else 
					mycursor.moveToPosition(from+1);
				//read source record
				Map<String, String> contents = new HashMap<String,String>();
				for (String f : FIELDS) {
					contents.put(f, mycursor.getString(mycursor.getColumnIndex(f)));
				}
				updateSpecialRecord (mysqldb, id, contents);
			}
		}
		else
		{
			// Moving toward a lower position, e.g. start=3, end=1: position 1 takes old 3,
			// position 3 takes old 2, then position 2 takes old 1.
			mycursor.moveToPosition(end);
			id = mycursor.getInt(0);
			updateSpecialRecord(mysqldb, id, contentsfrom);
			for (from = start; from > end;from--)
			{
				mycursor.moveToPosition (from);
				id = mycursor.getInt(0);
				if (from - 1 == end)
				{
					updateSpecialRecord (mysqldb,id, contentsto);
					break;
				}
				else
					mycursor.moveToPosition (from -1);
				//read source record
				Map<String, String> contents = new HashMap<String,String>();
				for (String f : FIELDS) {
					contents.put(f, mycursor.getString(mycursor.getColumnIndex(f)));
				}
				// update from record to source positon
				updateSpecialRecord (mysqldb, id, contents);
			}
		}
		mysqldb.setTransactionSuccessful();
		} finally {
		mysqldb.endTransaction();		
		}
	}
	
	public void updateSpecialRecord (SQLiteDatabase sql, int id, Map<String, String> content)
	{
		// Writes through the database passed in rather than opening one, so updateRecords' changes
		// join its open transaction; FIELDS leaves out _id, so the target row keeps its id.
		String where = ID + "=?";
		String[] whereValue = {Integer.toString(id)};
		ContentValues cv = new ContentValues();
		for (String key : FIELDS) {
			if (content.containsKey(key)) {
				cv.put(key, content.get(key));
			}
		}
		sql.update(TABLE_NAME_ALL, cv, where, whereValue);			
	}

	
	public void update (int id, Map<String, String> content)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		// Same FIELDS filter as the ip-keyed update, but matches a single row by primary key.
		String where = ID + "=?";
		String[] whereValue = {Integer.toString(id)};
		ContentValues cv = new ContentValues();
		for (String key : FIELDS) {
			if (content.containsKey(key)) {
				cv.put(key, content.get(key));
			}
		}
		mysqldb.update(TABLE_NAME_ALL, cv, where, whereValue);	
	}
	
	
	
	public void updateHistory (String ip, Map<String, String> content)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		// Changes every history_table row with this ip and leaves all_table alone.
		String where = IP + "=?";
		String[] whereValue = {ip};
		ContentValues cv = new ContentValues();
		for (String key : FIELDS) {
			if (content.containsKey(key)) {
				cv.put(key, content.get(key));
			}
		}
		mysqldb.update(TABLE_NAME_HISTORY, cv, where, whereValue);	
	}
	
	public void updateCreateField ()
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		// Clears the first-create flag on every all_table row currently marked YES; rows holding
		// NO or NULL do not match, and history_table is untouched.
		String where = ISFIRSTCREATE + "=?";
		String[] whereValue = {"YES"};
		ContentValues cv = new ContentValues();
		cv.put(ISFIRSTCREATE, "NO");
		mysqldb.update(TABLE_NAME_ALL, cv, where, whereValue);	
	}
	
}
