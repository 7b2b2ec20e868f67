/*
 * Holds one row of the parameters table in memory. getMobileConnectDBParameter loads a row, and
 * insertOrUpdate writes it back, matching stored rows by name. After each save of a row whose
 * changed flag is set, every listener in a static, process-wide list gets the row id, name and
 * value. The flag is stored with the row, so it stays set until a caller clears it and saves
 * again.
 */
package com.valdedex.emitter.dbmobileconnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One row of the parameter store. Saving it while it is marked changed tells the listeners.
 */
public class R1PushDBParameter {

	public interface OnChangeListener {
		void onParameterChanged(long key, String parameterName, String parameterValue);
	}

	/**
	 * CopyOnWriteArrayList lets insertOrUpdate iterate while another thread adds a listener. This
	 * class has no way to remove one.
	 */
	private static final List<OnChangeListener> listeners = new CopyOnWriteArrayList<OnChangeListener>();

	/**
	 * -1 means not loaded and not inserted; getMobileConnectDBParameter also reads -1 as "no id".
	 */
	private long id = -1;
	private String parameterName;
	private String parameterValue;
	private boolean changed;

	public static void addChangeListener(OnChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * The first row that the selection finds, or the row with the given id when it is not -1;
	 * null when there is none.
	 */
	public static R1PushDBParameter getMobileConnectDBParameter(R1PushDBHelper dbHelper, String selection, String[] selectionArgs, long id) {
		// A real id replaces the caller's selection, so any name selection passed alongside it is
		// ignored.
		if (id != -1) {
			selection = R1PushDBHelper.COLUMN_ID + "=?";
			selectionArgs = new String[] {String.valueOf(id)};
		}
		// Null columns select every column. Only the first matching row is read.
		Cursor cursor = dbHelper.getReadableDatabase().query(R1PushDBHelper.TABLE_PARAMETERS, null, selection, selectionArgs, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			R1PushDBParameter parameter = new R1PushDBParameter();
			parameter.id = cursor.getLong(cursor.getColumnIndexOrThrow(R1PushDBHelper.COLUMN_ID));
			parameter.parameterName = cursor.getString(cursor.getColumnIndexOrThrow(R1PushDBHelper.COLUMN_NAME));
			parameter.parameterValue = cursor.getString(cursor.getColumnIndexOrThrow(R1PushDBHelper.COLUMN_VALUE));
			// The flag is stored as an INTEGER, and any non-zero value reads as true.
			parameter.changed = cursor.getInt(cursor.getColumnIndexOrThrow(R1PushDBHelper.COLUMN_CHANGED)) != 0;
			return parameter;
		} finally {
			cursor.close();
		}
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * Saves the row under its name, inserting it when the name is not stored yet.
	 */
	public void insertOrUpdate(R1PushDBHelper dbHelper) {
		ContentValues values = new ContentValues();
		values.put(R1PushDBHelper.COLUMN_NAME, parameterName);
		values.put(R1PushDBHelper.COLUMN_VALUE, parameterValue);
		values.put(R1PushDBHelper.COLUMN_CHANGED, changed ? 1 : 0);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The update by name runs first, and insert runs only when no row matched. id is assigned
		// only on insert, so an object that was not loaded from the store and updates an existing
		// row keeps id -1, and listeners receive -1.
		if (db.update(R1PushDBHelper.TABLE_PARAMETERS, values, R1PushDBHelper.COLUMN_NAME + "=?", new String[] {parameterName}) == 0) {
			// SQLiteDatabase.insert returns -1 on failure, so id stays -1 in that case too.
			id = db.insert(R1PushDBHelper.TABLE_PARAMETERS, null, values);
		}
		if (changed) {
			for (OnChangeListener listener : listeners) {
				// Listeners run on the saving thread, after the write.
				listener.onParameterChanged(id, parameterName, parameterValue);
			}
		}
	}
}
