/*
 * Creates and opens the local SQLite database "ajbdoorbell_ver.db" at schema version 7 and wraps
 * raw SQL, insert, bulk insert and update calls. onCreate() drops and recreates the tables in one
 * transaction, and onUpgrade() simply calls it, so any version bump discards all stored rows.
 * query() leaves its database open for the returned Cursor, while the other helpers open the
 * writable database and close it before returning.
 */
package com.welbefen.call.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DoorBellDbHelper extends SQLiteOpenHelper {
	private Context context;
	private SQLiteDatabase database;

	public DoorBellDbHelper(Context context) {
		super(context, "ajbdoorbell_ver.db", null, 7);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// If any statement throws, the exception is printed and setTransactionSuccessful() is
			// skipped, so endTransaction() rolls back every drop and create in this block.
			db.beginTransaction();

			// Dropping first lets onUpgrade() reuse this method to rebuild from scratch;
			// tb_server_config is dropped but not recreated.
			db.execSQL("DROP TABLE IF EXISTS tb_house");
			db.execSQL("DROP TABLE IF EXISTS tb_user");

			db.execSQL("DROP TABLE IF EXISTS tb_config");
			db.execSQL("DROP TABLE IF EXISTS tb_call");
			db.execSQL("DROP TABLE IF EXISTS tb_auto_test_history");
			db.execSQL("DROP TABLE IF EXISTS tb_config_domain");
			db.execSQL("DROP TABLE IF EXISTS tb_server_config");

			db.execSQL("DROP TABLE IF EXISTS tb_debug_info");

			db.execSQL("CREATE TABLE IF NOT EXISTS tb_house (" + "House_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "House_No  TEXT(50) NOT NULL," + "House_Seq  INTEGER NOT NULL," + "House_Comment  TEXT(100))");
			db.execSQL("CREATE TABLE IF NOT EXISTS tb_user (" + "User_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "User_Name  TEXT(50) NOT NULL," + "User_Pwd  TEXT(50) NOT NULL," + "User_IsAuto_Login  INTEGER," + "User_Comment  TEXT(100))");

			db.execSQL("CREATE TABLE IF NOT EXISTS tb_config (" + "Config_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "Enable_DebugMode  INTEGER NOT NULL," + "Enable_DoorBell  INTEGER NOT NULL," + "Config_DebugMode_Url TEXT(200))");

			db.execSQL("CREATE TABLE IF NOT EXISTS tb_debug_info (" + "Debug_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "Debug_Mode  INTEGER NOT NULL," + "Debug_Count  INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS tb_auto_test_history (" + "Auto_Test_History_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "Debug_Id  INTEGER NOT NULL," + "Auto_Test_History_Datetime  DATETIME DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime')))");

			db.execSQL("CREATE TABLE IF NOT EXISTS tb_call (" + "Call_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "Is_Call_In  INTEGER NOT NULL," + "Call_Comment  TEXT(100))");
			db.execSQL("CREATE TABLE IF NOT EXISTS tb_config_domain (" + "Domain_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "Domain_Ip  TEXT(100) NOT NULL," + "Domain_Comment  TEXT(100))");

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	/**
	 * Runs the SQL as given with no bound arguments and returns the Cursor, or null on failure;
	 * the database stays open, held in the database field, and the caller closes the Cursor.
	 */
	public Cursor query(String query) {
		Cursor c = null;
		database = null;
		try {
			database = this.getWritableDatabase();
			c = database.rawQuery(query, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return c;
	}

	public void execute(String query) {
		SQLiteDatabase db = null;

		try {
			db = this.getWritableDatabase();
			db.execSQL(query);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public long insert(String tableName, ContentValues values) {
		SQLiteDatabase db = null;
		long result = 0;

		try {
			db = this.getWritableDatabase();
			result = db.insert(tableName, null, values);
		} catch (Exception e) {
			// db.insert already returns -1 for a rejected row; -1 here also covers failing to open
			// the database.
			result = -1;
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return result;
	}

	public int bulkInsert(String tableName, ContentValues[] values) {
		SQLiteDatabase db = null;
		int resultCount = 0;

		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			// SQLiteDatabase.insert returns -1 rather than throwing when a row is rejected, so
			// rejected rows only go uncounted while the rest commit together at the end.
			for (int i = 0; i < values.length; i++) {
				if (db.insert(tableName, null, values[i]) != -1)
					resultCount++;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}

		return resultCount;
	}

	public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = null;
		int result = 0;

		try {
			db = this.getWritableDatabase();
			result = db.update(tableName, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
			// Otherwise result is the number of rows changed, which is 0 when the where clause
			// matches nothing.
			result = -1;
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return result;
	}

}
