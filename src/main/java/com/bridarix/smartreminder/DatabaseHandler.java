package com.bridarix.smartreminder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no open connection in a field; each method gets a database from the helper's
 * getReadableDatabase or getWritableDatabase when it runs.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * all four tables, so stored tasks, the password and settings are lost.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "taskmanager";
	private static final String TABLE_PWD = "pwdtable";
	private static final String TABLE_TASK = "tasktable";
	private static final String TABLE_SCHEDULED = "scheduledtable";
	private static final String TABLE_STATUS = "statustable";
	private static final String PWD = "pwd";
	private static final String SCHED_DTIME = "sched_dtime";
	private static final String SCHED_ALID = "sched_alid";
	/**
	 * Primary key name in both the task and schedule tables; joins, deletes and schedule updates
	 * match rows across the two tables by this shared value.
	 */
	private static final String TASK_ID = "task_id";
	private static final String TASK_NAME = "task_name";
	private static final String TASK_DES = "task_des";
	private static final String TASK_TYPE = "task_type";
	private static final String TASK_STATUS = "task_status";
	private static final String TASK_CREATED_AT = "created_at";
	private static final String STATUS_CHK = "status_chk";
	private static final String VIBRATE_CHK = "vibrate_chk";
	private static final String DEMO_CHK = "demo_chk";
	private static final String LOCALE = "locale";
	
	/**
	 * Set only in onCreate, just after pwdtable is created, so it holds the row count of an empty
	 * table, 0; being static, one value is shared by all instances.
	 */
	public static long count = 0 ;

	
	/****************************************************************************/
	String CREATE_PWD_TABLE = "CREATE TABLE " + TABLE_PWD + "(" + PWD + " TEXT PRIMARY KEY" +")";
	/**
	 * INTEGER PRIMARY KEY makes task_id an alias of SQLite's rowid, so inserts that leave it out
	 * get a new id, normally one above the current largest. The readers fetch columns by position,
	 * 0 through 5, so the column order here must stay as it is.
	 */
	String CREATE_TASK_TABLE = "CREATE TABLE " + TABLE_TASK + "(" + TASK_ID + " INTEGER PRIMARY KEY ," + TASK_NAME
			+ " TEXT NOT NULL," + TASK_DES + " TEXT NOT NULL," +TASK_TYPE + " TEXT NOT NULL," + TASK_STATUS + " TEXT," + TASK_CREATED_AT +
			" DATETIME" + ")";
	/**
	 * Here task_id is not generated; callers copy the task's id into it, so a task has at most one
	 * schedule row, and a second insert with the same id is rejected by the primary key.
	 */
	String CREATE_SCHEDULED_TABLE = "CREATE TABLE " + TABLE_SCHEDULED + "(" + TASK_ID + " INTEGER PRIMARY KEY ," + SCHED_DTIME
			+ " TEXT NOT NULL," + SCHED_ALID + " INTEGER NOT NULL" +")";
	/**
	 * A single row is expected; readstatus, read_vib_chk, read_demo_status and read_locale_status
	 * read columns 0 to 3 by position.
	 */
	String CREATE_STATUS_TABLE = "CREATE TABLE " + TABLE_STATUS + "(" + STATUS_CHK + " TEXT PRIMARY KEY ," + VIBRATE_CHK
			+ " TEXT ," + DEMO_CHK + " TEXT," + LOCALE + " TEXT" + ")";

	
	/****************************************************************************
	 * Constructor
	 ****************************************************************************/
	public DatabaseHandler(Context context) {
		// A null CursorFactory makes queries return the platform's default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/****************************************************************************
	 * Create the tables
	 ****************************************************************************/
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, and again from onUpgrade after the
		// drops.
		db.execSQL(CREATE_PWD_TABLE);
		db.execSQL(CREATE_TASK_TABLE);
		db.execSQL(CREATE_SCHEDULED_TABLE);
		db.execSQL(CREATE_STATUS_TABLE);
		
        String sql = "SELECT COUNT(*) FROM pwdtable";   
        SQLiteStatement statement = db.compileStatement(sql);
        count = statement.simpleQueryForLong();
	}

	/****************************************************************************
	 * Upgrading Database
	 ****************************************************************************/
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PWD);
		// Tables are dropped before onCreate recreates them, because CREATE TABLE without IF NOT
		// EXISTS fails on a table that is still there.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASK);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEDULED);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATUS);

		// create new table
		onCreate(db);

	}

	/****************************************************************************
	 * db functions: 
	 * createpwd
	 * tableexist
	 * readpwd
	 * changePass
	 ****************************************************************************/
	
	boolean createpwd(String pwd) {
		 // The result is true whenever no exception escapes. SQLiteDatabase.insert reports a
		 // rejected row, such as a duplicate password key, by returning -1 rather than throwing,
		 // so that case also returns true.
		 boolean createSuccessful = false;
	        try{
	            SQLiteDatabase db = this.getWritableDatabase();
	            ContentValues values = new ContentValues();
	            values.put(PWD, pwd);
	            db.insert(TABLE_PWD, null, values);
	            db.close();
	            createSuccessful = true;
	        }catch(Exception e){
	            e.printStackTrace();
	            createSuccessful = false;
	        }
	        return createSuccessful;
	    }
	
	/**
	 * Looks only at the first row returned. An empty table gives false, and a stored empty string
	 * gives false too, because its length is 0; any non-empty password gives true.
	 */
	boolean tableexist(){
		SQLiteDatabase db = this.getReadableDatabase();
		String pass = null;
		Cursor cursor = db.query(TABLE_PWD, new String[]{PWD}, null, null, null, null, null, null);
		boolean status;
		if (cursor != null && cursor.moveToFirst()){
			pass = cursor.getString(0);
			if(pass.length() > 0){
				cursor.close();
				status = true;
			}
			else{
				cursor.close();
				status = false;
			}
		}
		else{
			cursor.close();
			status = false;
		}
		return status ;
	}

	/**
	 * Returns the first row's password. The table must hold a row (tableexist true), or getString
	 * runs on an empty cursor and throws.
	 */
	String readpwd() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_PWD, new String[]{PWD}, null, null, null, null, null, null);

		if (cursor != null){
			cursor.moveToFirst();
			
		}
		String pwd = cursor.getString(0);
		cursor.close();
		return pwd;
	}

	/**
	 * The update has no where clause, so it rewrites the pwd value in every row; with the usual
	 * single row it replaces the password, and on an empty table it changes nothing.
	 */
	public void changePass(String pass) {
		
		SQLiteDatabase db = this.getReadableDatabase();       
        Cursor cursor = db.query(TABLE_PWD, new String[] { PWD},null, null, null, null,
                null, null);
 
		if (cursor != null){
			cursor.moveToFirst();
			
		}
		cursor.close();
        SQLiteDatabase db1 = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(PWD, pass);
		db1.update(TABLE_PWD, values, null, null);
	}
	
	/****************************************************************************
	 * db functions: 
	 * addtask
	 * addtask_sched
	 * ****************************************************************************/
	
	public void addtask(LegacyTask task) {
		// task_id is left out so SQLite assigns it, and created_at takes the task's getDtime
		// string.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TASK_NAME, task.getName()); // Task Name
		values.put(TASK_DES, task.getDesc()); // Task Description
		values.put(TASK_TYPE, task.getType()); // Task Type
		values.put(TASK_STATUS, task.getStatus()); // Task Status
		values.put(TASK_CREATED_AT, task.getDtime()); // creation date

		db.insert(TABLE_TASK, null, values);
		db.close();
	}
	
	/**
	 * Inserts the task, reads back the highest task_id as the new task's id, and then stores a
	 * schedule row that uses that id both as its key and as its alarm id. For example, with ids 1
	 * to 4 present, the new task usually gets 5, the schedule row becomes (5, dtime, 5) and 5 is
	 * returned.
	 */
	public int addtask_sched(LegacyTask task) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TASK_NAME, task.getName()); // Task Name
		values.put(TASK_DES, task.getDesc()); // Task Description
		values.put(TASK_TYPE, task.getType()); // Task Type
		values.put(TASK_STATUS, task.getStatus()); // Task Status
		values.put(TASK_CREATED_AT, task.getDtime()); // creation date

		db.insert(TABLE_TASK, null, values);
		int tid;
		SQLiteDatabase db_tid = this.getReadableDatabase();
		// Newest-first with LIMIT 1 yields the largest id, which is the row just inserted as long
		// as no other insert lands in between.
		String selectQuery = "SELECT  * FROM " + TABLE_TASK + " ORDER BY " + TASK_ID + " DESC LIMIT 1";
		Cursor cursor = db_tid.rawQuery(selectQuery, null);
		if (cursor != null) {
				cursor.moveToFirst();
			}
			// Column 0 of SELECT * is task_id.
			tid = cursor.getInt(0);
			cursor.close();
		db_tid.close();
		//Scheduled Table
		SQLiteDatabase db_sched = this.getWritableDatabase();
		ContentValues value_sched = new ContentValues();
		value_sched.put(TASK_ID, tid);
		value_sched.put(SCHED_DTIME, task.getDtime());
		// The alarm id is set equal to the task id, the same convention addsched uses.
		value_sched.put(SCHED_ALID, tid);
		db_sched.insert(TABLE_SCHEDULED, null, value_sched);
		db_sched.close();
		return tid;
	}
	
	/** Add a task from todo*/
	public void addsched(LegacyTask task, int tid) {
	
	// Turns an existing task row into a scheduled one. Name, description and type are overwritten,
	// status is forced to "scheduled", and created_at is left as it was. A schedule row keyed by
	// tid is then inserted; if one already exists, the primary key rejects it and the old time
	// stays.
	SQLiteDatabase db = this.getWritableDatabase();
	ContentValues values = new ContentValues();
	values.put(TASK_NAME, task.getName()); // Task Name
	values.put(TASK_DES, task.getDesc()); // Task Description
	values.put(TASK_TYPE, task.getType()); // Task Type
	values.put(TASK_STATUS, "scheduled"); // Task Status

	db.update(TABLE_TASK, values, TASK_ID + " = ?",
			new String[] { String.valueOf(tid) });
	db.close();
	
	//Scheduled Table
			SQLiteDatabase db_sched = this.getWritableDatabase();
			ContentValues value_sched = new ContentValues();
			value_sched.put(TASK_ID, tid);
			value_sched.put(SCHED_DTIME, task.getDtime());
			value_sched.put(SCHED_ALID, tid);
			db_sched.insert(TABLE_SCHEDULED, null, value_sched);
			db_sched.close();

}
	/****************************************************************************
	 * db functions: 
	 * readalltask(type), sreadalltask(scheduled), dreadalltask(status). 
	 ****************************************************************************/
	
	// Getting All Tasks
		public List<LegacyTask> readalltask(String type, String status) {
			// SQL narrows rows by type, and status is then compared in Java for each row, so only
			// rows matching both are returned, newest id first. A row whose status is NULL never
			// matches, and a null status argument throws at equals.
			List<LegacyTask> tasklist = new ArrayList<LegacyTask>();
			// Select All Query
			String selectQuery = "SELECT  * FROM " + TABLE_TASK + " WHERE " +  TASK_TYPE + " = ? ORDER BY "
					+ TASK_ID + " DESC" ;

			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(type) });
			if (cursor.moveToFirst()) {
				do {
					LegacyTask task = new LegacyTask();
					// task_id is an integer key and never NULL, so parsing its string form is safe
					// from null.
					task.setID(Integer.parseInt(cursor.getString(0)));
					task.setName(cursor.getString(1));
					task.setDesc(cursor.getString(2));
					task.setType(cursor.getString(3));
					task.setStatus(cursor.getString(4));
					if (status.equals(cursor.getString(4)))
						tasklist.add(task);
				} while (cursor.moveToNext());
			}
			cursor.close();
			return tasklist;
		}
		
		public List<LegacyTask> sreadalltask(String status) {
			List<LegacyTask> tasklist = new ArrayList<LegacyTask>();
			// Select All Query
			String selectQuery = "SELECT  * FROM " + TABLE_TASK  + " tsk, " + TABLE_SCHEDULED + " tsch" + " WHERE tsk.task_id = tsch.task_id" + " ORDER BY "
					+ TASK_ID + " DESC" ;

			SQLiteDatabase db = this.getWritableDatabase();
			
			Cursor cursor = db.rawQuery(selectQuery, null);
			// The inner join yields only tasks that have a schedule row; each task comes back with
			// its alarm time and alarm id filled in.
			if (cursor.moveToFirst()) {
				do {
					LegacyTask task = new LegacyTask();
					task.setID(Integer.parseInt(cursor.getString(0)));
					task.setName(cursor.getString(1));
					task.setDesc(cursor.getString(2));
					task.setType(cursor.getString(3));
					task.setStatus(cursor.getString(4));
					// joined columns: 6 = task_id, 7 = sched_dtime, 8 = sched_alid
					task.setALtime(cursor.getString(7));
					// sched_alid is read directly as an int, unlike readtask_sched, which parses
					// the string.
					task.setALid(cursor.getInt(8));
					tasklist.add(task);
				} while (cursor.moveToNext());
			}
			cursor.close();
			return tasklist;
		}
		
		
		/**
		 * Selects by status alone, newest id first; the type column plays no part, and alarm
		 * fields are left unset.
		 */
		public List<LegacyTask> dreadalltask(String status) {
			List<LegacyTask> tasklist = new ArrayList<LegacyTask>();
			// Select All Query
			String selectQuery = "SELECT  * FROM " + TABLE_TASK + " WHERE " +  TASK_STATUS + " = ? ORDER BY "
					+ TASK_ID + " DESC" ;

			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(status) });
			if (cursor.moveToFirst()) {
				do {
					LegacyTask task = new LegacyTask();
					task.setID(Integer.parseInt(cursor.getString(0)));
					task.setName(cursor.getString(1));
					task.setDesc(cursor.getString(2));
					task.setType(cursor.getString(3));
					task.setStatus(cursor.getString(4));
					tasklist.add(task);
				} while (cursor.moveToNext());
			}
			cursor.close();
			return tasklist;
		}
		/****************************************************************************
		 * db functions: 
		 * taskcount(type), staskcount(all), dtaskcount(status).
		 ****************************************************************************/
		// Getting tasks Count
		public int taskcount(String type, String status) {
			// Counts task rows of the given type. getCount on the full SELECT * cursor gives the
			// row count, so every matching row is read to get it.
			int count = 0;
			String countQuery = "SELECT  * FROM " + TABLE_TASK + " WHERE "
					+ TASK_TYPE + " = ?";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(type) });
			if (cursor != null && !cursor.isClosed()) {
				count = cursor.getCount();
				cursor.close();
			}
			Log.d("rowcount", "" + count);
			return count;
		}
		
		// Getting tasks Count
		public int staskcount(String status) {
			int count = 0;
			// Counts all schedule rows, which equals the number of scheduled tasks, since each has
			// one row keyed by its id.
			String countQuery = "SELECT  * FROM " + TABLE_SCHEDULED;
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(countQuery, null);
			if (cursor != null && !cursor.isClosed()) {
				count = cursor.getCount();
				cursor.close();
			}
			Log.d("rowcount", "" + count);
			return count;
		}
		
		// Getting tasks Count
		public int dtaskcount(String status) {
			int count = 0;
			// Counts task rows whose status equals the argument; a NULL status column never
			// matches.
			String countQuery = "SELECT  * FROM " + TABLE_TASK + " WHERE "
					+ TASK_STATUS + " = ?";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(status) });
			if (cursor != null && !cursor.isClosed()) {
				count = cursor.getCount();
				cursor.close();
			}
			Log.d("rowcount", "" + count);
			return count;
		}

		// Delete Record
		public void deleteTask(int tid) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Both tables are cleared for the id so no schedule row outlives its task. No foreign
			// keys tie them, so the order of the two deletes does not matter.
			db.delete(TABLE_TASK, TASK_ID + " = ?", new String[] { String.valueOf(tid) });
			db.delete(TABLE_SCHEDULED, TASK_ID + " = ?", new String[] { String.valueOf(tid) });
			db.close();
		}
		
		/****************************************************************************
		 * db functions: 
		 * markDone
		 * markUnDone
		 * removeScheduled
		 * moveTask
		 * editTask
		 ****************************************************************************/
		
		// Mark task as done
		public void markDone(int tid) {

			// Rewrites name, description and type with their current values and sets status to
			// "done"; created_at and any schedule row stay untouched. The id must exist, since
			// getString on an empty cursor throws.
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_TASK, new String[] { TASK_NAME,
					TASK_DES, TASK_TYPE, TASK_STATUS }, TASK_ID + "=?",
					new String[] { String.valueOf(tid) }, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			SQLiteDatabase db1 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TASK_NAME, cursor.getString(0)); // Task Name
			values.put(TASK_DES, cursor.getString(1)); // Task Description
			values.put(TASK_TYPE, cursor.getString(2)); // Task Type
			cursor.close();
			values.put(TASK_STATUS, "done");

			db1.update(TABLE_TASK, values, TASK_ID + " = ?",
					new String[] { String.valueOf(tid) });

		}

		// Mark DONE task as UNDONE task
		public void markUnDone(int tid) {

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_TASK, new String[] { TASK_NAME,
					TASK_DES, TASK_TYPE, TASK_STATUS }, TASK_ID + "=?",
					new String[] { String.valueOf(tid) }, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			SQLiteDatabase db1 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TASK_NAME, cursor.getString(0)); // Task Name
			values.put(TASK_DES, cursor.getString(1)); // Task Description
			values.put(TASK_TYPE, cursor.getString(2)); // Task Type
			cursor.close();
			values.put(TASK_STATUS, "todo");

			db1.update(TABLE_TASK, values, TASK_ID + " = ?",
					new String[] { String.valueOf(tid) });

		}

		// delete the scheduled task
		public void removeScheduled(int tid) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(TABLE_SCHEDULED, TASK_ID + " = ?",
					new String[] { String.valueOf(tid) });
			db.close();
			SQLiteDatabase db1 = this.getReadableDatabase();
			Cursor cursor = db1.query(TABLE_TASK, new String[] { TASK_STATUS }, TASK_ID + "=?",
					new String[] { String.valueOf(tid) }, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			cursor.close();
			SQLiteDatabase db2 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TASK_STATUS, "todo");

			db2.update(TABLE_TASK, values, TASK_ID + " = ?",
					new String[] { String.valueOf(tid) });
			db2.close();

		}

		/**
		 * Changes only the type in effect: name, description and status are written back with the
		 * values just read. A missing id throws at getString.
		 */
		public void moveTask(int tid, String ttype) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_TASK, new String[] { TASK_NAME,
					TASK_DES, TASK_TYPE, TASK_STATUS }, TASK_ID + "=?",
					new String[] { String.valueOf(tid) }, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			SQLiteDatabase db1 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TASK_NAME, cursor.getString(0)); // Task Name
			values.put(TASK_DES, cursor.getString(1)); // Task Description
			values.put(TASK_TYPE, ttype); // Task Type
			values.put(TASK_STATUS, cursor.getString(3)); // status
			cursor.close();

			db1.update(TABLE_TASK, values, TASK_ID + " = ?",
					new String[] { String.valueOf(tid) });

		}
		
		/**
		 * Overwrites all five data columns of the task row, created_at included, and leaves the
		 * schedule table alone. An id with no row updates nothing.
		 */
		public void deditTask(int tid, String tname, String tdesc, String ttype, String tstatus, String dtime) {

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_TASK, new String[] { TASK_NAME,
					TASK_DES, TASK_TYPE, TASK_STATUS }, TASK_ID + "=?",
					new String[] { String.valueOf(tid) }, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			cursor.close();
			SQLiteDatabase db1 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TASK_NAME, tname); // Task Name
			values.put(TASK_DES, tdesc); // Task Description
			values.put(TASK_TYPE, ttype); // Task Type
			values.put(TASK_STATUS, tstatus); 
			values.put(TASK_CREATED_AT, dtime);

			db1.update(TABLE_TASK, values, TASK_ID + " = ?",
					new String[] { String.valueOf(tid) });
			
		}
		
		/**
		 * Updates the task row without touching created_at, then updates the existing schedule
		 * row. If the task has no schedule row, the second update matches nothing and no row is
		 * created.
		 */
		public void seditTask(int tid, String tname, String tdesc, String ttype, String tstatus,
				String dtime, int alid) {

			// task table update
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_TASK, new String[] { TASK_NAME,
					TASK_DES, TASK_TYPE, TASK_STATUS }, TASK_ID + "=?",
					new String[] { String.valueOf(tid) }, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			cursor.close();
			SQLiteDatabase db1 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TASK_NAME, tname); // Task Name
			values.put(TASK_DES, tdesc); // Task Description
			values.put(TASK_TYPE, ttype); // Task Type
			values.put(TASK_STATUS, tstatus);

			db1.update(TABLE_TASK, values, TASK_ID + " = ?",
					new String[] { String.valueOf(tid) });
			
			//for scheduled db
			SQLiteDatabase db_sched = this.getReadableDatabase();
			Cursor cursor_sched = db_sched.query(TABLE_SCHEDULED, new String[] { SCHED_DTIME,
					SCHED_ALID }, TASK_ID + "=?",
					new String[] { String.valueOf(tid) }, null, null, null, null);
			if (cursor_sched != null) {
				cursor_sched.moveToFirst();
			}
			cursor_sched.close();
			SQLiteDatabase db2 = this.getWritableDatabase();
			ContentValues value_sched = new ContentValues();

			value_sched.put(SCHED_DTIME, dtime);
			// The alarm id column is written with the task id, which keeps it equal to task_id, as
			// addtask_sched and addsched set it.
			value_sched.put(SCHED_ALID, tid);
			db2.update(TABLE_SCHEDULED, value_sched, TASK_ID + " = ?",
					new String[] { String.valueOf(tid) });

		}
		

		// Updating task
		public void editTask(int tid, String tname, String tdesc, String ttype, String tstatus,
				String dtime) {

			// Overwrites name, description, type, status and created_at for the id and leaves any
			// schedule row as it is.
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_TASK, new String[] { TASK_NAME,
					TASK_DES, TASK_TYPE, TASK_STATUS, TASK_CREATED_AT }, TASK_ID + "=?",
					new String[] { String.valueOf(tid) }, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			cursor.close();
			SQLiteDatabase db1 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TASK_NAME, tname); // Task Name
			values.put(TASK_DES, tdesc); // Task Description
			values.put(TASK_TYPE, ttype); // Task Type
			values.put(TASK_STATUS, tstatus);
			values.put(TASK_CREATED_AT, dtime);

			db1.update(TABLE_TASK, values, TASK_ID + " = ?",
					new String[] { String.valueOf(tid) });
			
			db1.close();
			
			
		}
		
		/**
		 * Updates the task row like the six-argument overload and then inserts a schedule row with
		 * the given alarm id. If the task already has a schedule row, the insert is rejected by
		 * the primary key and the old time and alarm id remain.
		 */
		public void editTask(int tid, String tname, String tdesc, String ttype, String tstatus,
				String dtime, int alid) {

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_TASK, new String[] { TASK_NAME,
					TASK_DES, TASK_TYPE, TASK_STATUS, TASK_CREATED_AT }, TASK_ID + "=?",
					new String[] { String.valueOf(tid) }, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			cursor.close();
			SQLiteDatabase db1 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TASK_NAME, tname); // Task Name
			values.put(TASK_DES, tdesc); // Task Description
			values.put(TASK_TYPE, ttype); // Task Type
			values.put(TASK_STATUS, tstatus);
			values.put(TASK_CREATED_AT, dtime);

			db1.update(TABLE_TASK, values, TASK_ID + " = ?",
					new String[] { String.valueOf(tid) });
			
			db1.close();
			
			
			//for scheduled db
			SQLiteDatabase db_sched = this.getWritableDatabase();
			ContentValues value_sched = new ContentValues();
			value_sched.put(TASK_ID, tid);
			value_sched.put(SCHED_DTIME, dtime);
			value_sched.put(SCHED_ALID, alid);
			db_sched.insert(TABLE_SCHEDULED, null, value_sched);
			db_sched.close();
			
		}

		// Getting single task
		public LegacyTask readtask(int tid) {

			// Fills the id, text fields, status and created_at (as dtime); alarm fields are not
			// read here. The id must exist, or getString on the empty cursor throws.
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_TASK, new String[] { TASK_ID,
					TASK_NAME, TASK_DES, TASK_TYPE, TASK_STATUS, TASK_CREATED_AT }, TASK_ID + "=?",
					new String[] { String.valueOf(tid) }, null, null, null, null);

			if (cursor != null)
				cursor.moveToFirst();

			LegacyTask task = new LegacyTask();
			task.setID(Integer.parseInt(cursor.getString(0)));
			task.setName(cursor.getString(1));
			task.setDesc(cursor.getString(2));
			task.setType(cursor.getString(3));
			task.setStatus(cursor.getString(4));
			task.setDtime(cursor.getString(5));
			cursor.close();
			db.close();
			return task;
		}
		
		// Getting single task sched
		public LegacyTask readtask_sched(int tid) {

			// Returns a task with only its id, alarm time and alarm id set; name, description,
			// type and status stay at LegacyTask's defaults.
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_SCHEDULED, new String[] { TASK_ID,
					SCHED_DTIME, SCHED_ALID }, TASK_ID + "=?",
					new String[] { String.valueOf(tid) }, null, null, null, null);

			if (cursor != null)
				cursor.moveToFirst();

			LegacyTask task = new LegacyTask();
			task.setID(Integer.parseInt(cursor.getString(0)));
			task.setALtime(cursor.getString(1));
			// sched_alid comes back as a string and is parsed, so a stored non-numeric value would
			// throw NumberFormatException.
			task.setALid(Integer.parseInt(cursor.getString(2)));
			cursor.close();
			db.close();
			return task;
		}
		
		/****************************************************************************
		 * db functions: 
		 * initstatus
		 * readstatus
		 * writestatus
		 ****************************************************************************/
		
		public void initstatus() {
			// Inserts the default settings row: schedule flag "nscheduled", vibrate "1", demo "0",
			// locale "en". A second call is rejected by the primary key only while status_chk
			// still reads "nscheduled"; getStatusCount tells whether a row is already there.
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(STATUS_CHK, "nscheduled");
			values.put(VIBRATE_CHK, "1");
			values.put(DEMO_CHK, "0");
			values.put(LOCALE, "en");
						db.insert(TABLE_STATUS, null, values);
			db.close();
		}
		
		/**
		 * Returns column 0, status_chk, of the first settings row; an empty table makes getString
		 * throw.
		 */
		public String readstatus() {
			SQLiteDatabase db = this.getReadableDatabase();
			
			String selectQuery = "SELECT  * FROM " + TABLE_STATUS;
			Cursor cursor = db.rawQuery(selectQuery, null);
			
			if (cursor != null) {
				cursor.moveToFirst();
			}
			String stat_chk = cursor.getString(0);
			cursor.close();
			db.close();
			return stat_chk;
		}
		
		/**
		 * Column 1 is vibrate_chk, and it is returned as the stored string, "1" by default.
		 */
		public String read_vib_chk() {
			SQLiteDatabase db = this.getReadableDatabase();
			
			String selectQuery = "SELECT  * FROM " + TABLE_STATUS;
			Cursor cursor = db.rawQuery(selectQuery, null);
			
			if (cursor != null) {
				cursor.moveToFirst();
			}
			String stat_chk = cursor.getString(1);
			cursor.close();
			db.close();
			return stat_chk;
		}
		
		/**
		 * An update with no where clause sets vibrate_chk on every settings row.
		 */
		public void up_vib_chk(String chk) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_STATUS, new String[] { VIBRATE_CHK}, null,
					null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			cursor.close();
			SQLiteDatabase db1 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(VIBRATE_CHK, chk);
			db1.update(TABLE_STATUS, values, null,  null);
			db1.close();
		}
		
		
		/**
		 * Rewrites the primary key column status_chk on every row; with the single expected row
		 * this just replaces the flag.
		 */
		public void writestatus(String status) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_STATUS, new String[] { STATUS_CHK}, null,
					null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			cursor.close();
			SQLiteDatabase db1 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(STATUS_CHK, status);
			db1.update(TABLE_STATUS, values, null,  null);
			db1.close();
		}
		
		

		/**
		 * Column 2 is demo_chk, "0" after initstatus. Log.d would throw on a null message, so a
		 * NULL value fails here.
		 */
		public String read_demo_status() {
			SQLiteDatabase db = this.getReadableDatabase();
			
			String selectQuery = "SELECT  * FROM " + TABLE_STATUS;
			Cursor cursor = db.rawQuery(selectQuery, null);
			
			if (cursor != null) {
				cursor.moveToFirst();
			}
			String stat_chk = cursor.getString(2);
			cursor.close();
			Log.d("demo satus chk:", stat_chk);
			db.close();
			return stat_chk;
		}

		/**
		 * Sets demo_chk on all settings rows, since the update has no where clause.
		 */
		public void write_demo_status(String status) {
			Log.d("write demo satus chk:", status);
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_STATUS, new String[] { DEMO_CHK}, null,
					null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			cursor.close();
			SQLiteDatabase db1 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(DEMO_CHK, status);
			db1.update(TABLE_STATUS, values, null,  null);
			db1.close();
		}
		
		// Getting status rows Count
		public int getStatusCount() {
			// Returns the number of settings rows; 0 means initstatus has not run, and then the
			// settings readers would throw.
			String scountQuery = "SELECT  * FROM " + TABLE_STATUS;
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(scountQuery, null);
			int scount = cursor.getCount();
			cursor.close();
			
			Log.d("scount:", ""+scount);
			return scount;
		}
		

		/****************************************************************************
		 * db functions: 
		 *  
		 *  read_locale_status
		 *  write_locale_status
		 ****************************************************************************/


		public String read_locale_status() {
			// Column 3 is locale, "en" after initstatus; a NULL value would make the Log.d call
			// throw.
			SQLiteDatabase db = this.getReadableDatabase();
			
			String selectQuery = "SELECT  * FROM " + TABLE_STATUS;
			Cursor cursor = db.rawQuery(selectQuery, null);
			
			if (cursor != null) {
				cursor.moveToFirst();
			}
			String local = cursor.getString(3);
			cursor.close();
			Log.d("locale:", local);
			db.close();
			return local;
		}

		/**
		 * Writes the locale to every settings row; logging first means a null argument throws
		 * before the database is touched.
		 */
		public void write_locale_status(String locale) {
			Log.d("write locale:", locale);
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_STATUS, new String[] { LOCALE}, null,
					null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			cursor.close();
			SQLiteDatabase db1 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(LOCALE, locale);
			db1.update(TABLE_STATUS, values, null,  null);
			db1.close();
		}

}
