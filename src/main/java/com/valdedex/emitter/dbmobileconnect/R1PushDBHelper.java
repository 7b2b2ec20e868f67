package com.valdedex.emitter.dbmobileconnect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The parameter store: one row per parameter, with its value and whether it still has to be sent.
 */
public class R1PushDBHelper extends SQLiteOpenHelper {

	public static final String TABLE_PARAMETERS = "parameters";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "parameter_name";
	public static final String COLUMN_VALUE = "parameter_value";
	public static final String COLUMN_CHANGED = "changed";

	private static final String DATABASE_NAME = "r1_mobile_connect.db";
	private static final int DATABASE_VERSION = 1;

	private static R1PushDBHelper dbHelper;

	private R1PushDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * One helper per process, made on the application context of the first call.
	 */
	public static synchronized R1PushDBHelper getDBHelper(Context context) {
		if (dbHelper == null) {
			dbHelper = new R1PushDBHelper(context.getApplicationContext());
		}
		return dbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_PARAMETERS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_NAME + " TEXT UNIQUE NOT NULL, " + COLUMN_VALUE + " TEXT, " + COLUMN_CHANGED + " INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
