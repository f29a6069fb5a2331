/*
 * Provides the same two-table SQLite store as DatabaseiLOs, with identical all_table and
 * history_table columns in the same file and version, but keys columns with the FIELD enum instead
 * of strings. FIELD's toString returns the column name, so a constant drops straight into SQL text
 * and ContentValues keys. Most map-taking writers copy every entry of the caller's map, ID
 * included, so the map decides which columns are written; updateSpecialRecord alone drops ID.
 * updateRecords reorders all_table rows in one transaction through updateSpecialRecord.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class DatabaseiLOsFields extends SQLiteOpenHelper
{

	  /**
	   * Same name and version as DatabaseiLOs, so the two helpers open and upgrade one file and
	   * must agree on its schema.
	   */
	  private static final String DATABASE_NAME = "ilos_db";  
	  private static final int DATABASE_VERSION = 2;  
	  public static final String TABLE_NAME_ALL = "all_table";
	  public static final String TABLE_NAME_HISTORY = "history_table";
	  // string, used in context;

	public static enum FIELD {
	      ID ("_id"),
		  IP ("ip"),
		  MACHINE ("machine"),
		  USERNAME ("username"),
		  PASSWORD ("password"),
		  HOST("HOST"),
		  VERSION("VERSION"),
		  ISSAVE ("issave"),
		  ISFAVORITE ("isfavorite"),
		  ISFIRSTCREATE ("isfirstcreate"),
		  ISCONNECTED ("isconnected");
		  /**
		   * Column name each constant stands for; toString returns it, so FIELD.IP + "=?" builds
		   * ip=?.
		   */
		  private final String col_id;
		  FIELD(String col_id) {
	          this.col_id = col_id;
	      }
		  @Override
		  public String toString() {
	          return this.col_id;   
	      }
		};

	public DatabaseiLOsFields (Context context)
	{       
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		DebugLog.LogD("Database","begin");
		// HOST and VERSION follow machine here, but an upgrade from version 1 appends them last,
		// so apart from _id at index 0 columns must be looked up by name.
		String create_alltable = "Create table "+TABLE_NAME_ALL+" ("+
								FIELD.ID+" integer primary key autoincrement,"+
								FIELD.IP +" text, "+
								FIELD.MACHINE +" text, "+
								FIELD.HOST+" text, "+
								FIELD.VERSION+" text, "+
								FIELD.USERNAME + " text, "+
								FIELD.PASSWORD + " text, "+
								FIELD.ISSAVE + " text, "+
								FIELD.ISFAVORITE + " text, "+
								FIELD.ISFIRSTCREATE + " text, "+
								FIELD.ISCONNECTED + " text );";
		db.execSQL(create_alltable);//Create the table
		
		String create_historytable = "Create table "+TABLE_NAME_HISTORY+" ("+
								FIELD.ID+" integer primary key autoincrement,"+
								FIELD.IP +" text, "+
								FIELD.MACHINE +" text, "+
								FIELD.HOST+" text, "+
								FIELD.VERSION+" text, "+
								FIELD.USERNAME + " text, "+
								FIELD.PASSWORD + " text, "+
								FIELD.ISSAVE + " text, "+
								FIELD.ISFAVORITE + " text, "+
								FIELD.ISFIRSTCREATE + " text, "+
								FIELD.ISCONNECTED + " text );";
		db.execSQL(create_historytable);//Create the table
		DebugLog.LogD("Database","create ok");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 tables gain HOST and VERSION here, with NULL for existing rows.
		if (oldVersion == 1) {

			db.execSQL("ALTER TABLE " + TABLE_NAME_ALL + " ADD COLUMN " + FIELD.HOST + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME_ALL + " ADD COLUMN " + FIELD.VERSION + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME_HISTORY + " ADD COLUMN " + FIELD.HOST + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME_HISTORY + " ADD COLUMN " + FIELD.VERSION + " TEXT");

		} else {
			// Any other older version has both tables dropped and recreated empty, losing every
			// stored row.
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
		// Highest _id first; the caller owns the returned cursor and must close it.
		mycursor = mysqldb.query(TABLE_NAME_ALL, null, null, null, null, null, " _id desc");
		return mycursor;
	}
	
	//select favorite entires
	public Cursor selectFavorite()
	{
		// Only an exact, case-sensitive YES matches.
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
		// NOCASE makes the ip lookup ignore ASCII case, unlike the ip-keyed delete and update
		// methods; the value is bound, not spliced into the SQL.
		String selection = "select * from " + TABLE_NAME_ALL + 
		                   " where " + FIELD.IP + "=?" +
		                   " COLLATE NOCASE";
		DebugLog.LogD("Database","selection:"+ selection);		              
		SQLiteDatabase mysqldb = this.getReadableDatabase();		
		Cursor mycursor = mysqldb.rawQuery(selection, new String[] { ip });
		return mycursor;
	}
	
	public long insertHistory (Map<FIELD, String> content)
	{
		SQLiteDatabase  mysqldb = this.getWritableDatabase();		
		
		ContentValues cv = new ContentValues();
		// Every map entry becomes a column, so an ID entry sets _id explicitly instead of leaving
		// it to autoincrement, and columns absent from the map stay NULL.
		for (FIELD key : content.keySet()) {
			cv.put(key.toString(), content.get(key));
		}
		// Returns the new row id, or -1 if the insert fails, for example on a duplicate _id.
		long row = mysqldb.insert(TABLE_NAME_HISTORY, null, cv);

		return row;
	}
	

	public long insert (Map<FIELD, String> content)
	{
		SQLiteDatabase  mysqldb = this.getWritableDatabase();		

		ContentValues cv = new ContentValues();
		for (FIELD key : content.keySet()) {
			cv.put(key.toString(), content.get(key));
		}
		// Writes to all_table under the same rules as insertHistory.
		long row = mysqldb.insert(TABLE_NAME_ALL, null, cv);

		return row;
	}	

	public void testInsert()
	{
		// Inserts 1000 generated rows into each table within one transaction, committed by
		// setTransactionSuccessful and endTransaction.
		SQLiteDatabase db = this.getWritableDatabase();		
		db.beginTransaction();		
		String addr ="";
		for (int i=0 ;i< 1000;i++)
		{
			// Even i ends a numeric address with (i+1)/2, e.g. 0, 1, 2 for i=0, 2, 4; odd i ends a
			// name with i+200, e.g. 201 for i=1.
			if (i%2==0)
				addr = "10.190.22." + (((i+1))/2);
			else
				addr = "com.hp.essn.iss.ilo.iec.spa.prd" + (i+200);
			
			
			// encrypt user and password
			String encodedusername = "";
			String encodedpassword = "";
			// On an encryption exception the empty strings are stored instead.
			try {
							
					encodedusername = SimpleEncrypt.encrypt(SimpleEncrypt.SEED, "Administrator");
					encodedpassword = SimpleEncrypt.encrypt(SimpleEncrypt.SEED, "11111111");
					
			} catch (Exception e) {
						e.printStackTrace();
			}
			
			Map<FIELD, String> content = new HashMap<FIELD,String>();
			content.put(FIELD.IP, addr);
			content.put(FIELD.MACHINE, "ProLiant DL855 G8");
			content.put(FIELD.USERNAME, encodedusername);
			content.put(FIELD.PASSWORD, encodedpassword);
			content.put(FIELD.ISCONNECTED, "YES");
			content.put(FIELD.ISFAVORITE, "YES");
			content.put(FIELD.ISFIRSTCREATE, "NO");
			ContentValues cv = new ContentValues();

			// The map has no ISSAVE, HOST or VERSION entry, so those columns stay NULL in both
			// copies.
			for (FIELD key : content.keySet()) {
				cv.put(key.toString(), content.get(key));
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
		String where = FIELD.IP + "=?";
		String[] whereValue = {ip};
		mysqldb.delete(TABLE_NAME_HISTORY, where, whereValue);	
	}
	
	public void deleteAllRecordsHistory()
	{
		SQLiteDatabase  mysqldb = this.getWritableDatabase();		
		// A null where clause empties history_table.
		mysqldb.delete(TABLE_NAME_HISTORY, null, null);
	}
	
	public void deleteHistory (int id)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		// The id is bound as text and still matches the integer _id through column affinity.
		String where = FIELD.ID + "=?";
		String[] whereValue = {Integer.toString(id)};
		mysqldb.delete(TABLE_NAME_HISTORY, where, whereValue);		
	}

	public void delete (String ip)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		// Exact, case-sensitive ip match; every all_table row with this ip is removed.
		String where = FIELD.IP + "=?";
		String[] whereValue = {ip};
		mysqldb.delete(TABLE_NAME_ALL, where, whereValue);	
	}
	
	public void delete (int id)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		String where = FIELD.ID + "=?";
		String[] whereValue = {Integer.toString(id)};
		mysqldb.delete(TABLE_NAME_ALL, where, whereValue);
		
	}
	

	public void update (String ip, Map<FIELD, String> content)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		String where = FIELD.IP + "=?";
		String[] whereValue = {ip};
		ContentValues cv = new ContentValues();
		// Every map entry is written, an ID entry included, which would change the matched row's
		// _id; all rows with this ip are updated.
		for (FIELD key : content.keySet()) {
			cv.put(key.toString(), content.get(key));
		}
		mysqldb.update(TABLE_NAME_ALL, cv, where, whereValue);	
	}
	// updateRecords, update records
	public void updateRecords (int start, int end, Cursor mycursor)
	{
		// Rotates contents between cursor positions start and end while each row keeps its _id:
		// the start row's contents move to end and the rows in between shift one place toward
		// start. Column 0 of mycursor must be _id, as selectAll returns it. E.g. positions 1..3
		// with start=3, end=1 end up holding old 3, 1, 2.
		SQLiteDatabase mysqldb = this.getWritableDatabase();
		mysqldb.beginTransaction();		
		// Without setTransactionSuccessful, the endTransaction in finally rolls back every write
		// made so far.
		try {
		mycursor.moveToPosition (start);
		//read source table
		Map<FIELD,String> contentsfrom = new HashMap<FIELD,String>();
		// FIELD.values() includes ID, so the saved maps carry _id too; updateSpecialRecord
		// discards it.
		for (FIELD f : FIELD.values()) {
			contentsfrom.put(f, mycursor.getString(mycursor.getColumnIndex(f.toString())));
		}
		// The end row is saved before its slot is first overwritten, so its old contents can still
		// be placed on the last step.
		mycursor.moveToPosition (end);
		Map<FIELD,String> contentsto = new HashMap<FIELD,String>();
		for (FIELD f : FIELD.values()) {
			contentsto.put(f, mycursor.getString(mycursor.getColumnIndex(f.toString())));
		}
		//begin to update
		int from =0;
		int id = 0;
		// start equal to end takes the else branch, which rewrites that row with its own contents
		// and runs no loop.
		if (end > start)
		{
			mycursor.moveToPosition (end);
			id = mycursor.getInt(0); // 0 is id
			updateSpecialRecord (mysqldb, id, contentsfrom);
			// Each pass fills position from with the contents of from+1, and the pass reaching end
			// uses contentsto instead; e.g. start=1, end=3 leaves positions 1, 2, 3 holding old 2,
			// 3, 1.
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
				Map<FIELD,String> contents = new HashMap<FIELD,String>();
				for (FIELD f : FIELD.values()) {
					contents.put(f, mycursor.getString(mycursor.getColumnIndex(f.toString())));
				}
				updateSpecialRecord (mysqldb, id, contents);
			}
		}
		else
		{
			mycursor.moveToPosition(end);
			id = mycursor.getInt(0);
			updateSpecialRecord(mysqldb, id, contentsfrom);
			// Mirrors the loop above, filling position from with the contents of from-1 and
			// finishing with contentsto.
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
				Map<FIELD,String> contents = new HashMap<FIELD,String>();
				for (FIELD f : FIELD.values()) {
					contents.put(f, mycursor.getString(mycursor.getColumnIndex(f.toString())));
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
	
	/**
	 * Expects the caller to hold the transaction on sql. Every key in content but ID is written to
	 * the all_table row with this id, which keeps its own _id.
	 */
	public void updateSpecialRecord (SQLiteDatabase sql, int id, Map<FIELD, String> content)
	{
		String where = FIELD.ID + "=?";
		String[] whereValue = {Integer.toString(id)};
		ContentValues cv = new ContentValues();
		for (FIELD key : content.keySet()) {
			if (key != FIELD.ID)
				cv.put(key.toString(), content.get(key));
		}
		sql.update(TABLE_NAME_ALL, cv, where, whereValue);			
	}

	
	public void update (int id, Map<FIELD, String> content)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		// Matches one row by primary key; an ID entry in the map would also rewrite that _id.
		String where = FIELD.ID + "=?";
		String[] whereValue = {Integer.toString(id)};
		ContentValues cv = new ContentValues();
		for (FIELD key : content.keySet()) {
			cv.put(key.toString(), content.get(key));
		}
		mysqldb.update(TABLE_NAME_ALL, cv, where, whereValue);	
	}
	
	
	
	public void updateHistory (String ip, Map<FIELD, String> content)
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		// Changes every history_table row with this ip; all_table is untouched.
		String where = FIELD.IP + "=?";
		String[] whereValue = {ip};
		ContentValues cv = new ContentValues();
		for (FIELD key : content.keySet()) {
			cv.put(key.toString(), content.get(key));
		}
		mysqldb.update(TABLE_NAME_HISTORY, cv, where, whereValue);	
	}
	
	public void updateCreateField ()
	{
		SQLiteDatabase mysqldb = this.getWritableDatabase();		
		// Flips the first-create flag from YES to NO in all_table only; rows holding NO or NULL do
		// not match.
		String where = FIELD.ISFIRSTCREATE + "=?";
		String[] whereValue = {"YES"};
		ContentValues cv = new ContentValues();
		cv.put(FIELD.ISFIRSTCREATE.toString(), "NO");
		mysqldb.update(TABLE_NAME_ALL, cv, where, whereValue);	
	}
	
}
