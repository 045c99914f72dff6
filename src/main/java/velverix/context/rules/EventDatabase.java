/*
 * Keeps the SDK's events, rules and feedback campaigns in one SQLite file, with one table per
 * TableType constant and the columns package, type, data and ts. Callers share the single instance
 * from getInstance. They write with addRecord, where the record picks its own table, read rows
 * back in insertion order with getRecords, and empty a whole table with deleteRecords.
 */
package velverix.context.rules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's SQLite store: tagged and package events, the fetched rules and the feedback campaigns,
 * one table per TableType with the same columns.
 */
public class EventDatabase extends SQLiteOpenHelper {

	private static EventDatabase instance = null;
	private static boolean debug = false;

	private EventDatabase(Context context) {
		super(context, "velverix_events.db", null, 1);
	}

	/**
	 * Synchronized so two threads making the first call cannot create two helpers.
	 */
	public static synchronized EventDatabase getInstance(Context context) {
		if (instance == null) {
			// Built from the application context, so the singleton does not keep the caller's
			// activity alive.
			instance = new EventDatabase(context.getApplicationContext());
		}
		return instance;
	}

	public static void setDebug(boolean enabled) {
		debug = enabled;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created. Table names are the enum constants'
		// names, so renaming a constant points at a different table.
		for (TableType table : TableType.values()) {
			db.execSQL("CREATE TABLE " + table.name()
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT, type TEXT, data TEXT, ts INTEGER)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addRecord(EventRecord record) {
		ContentValues values = new ContentValues();
		values.put("package", record.getPackageName());
		values.put("type", record.getEventType());
		values.put("data", record.getData());
		values.put("ts", record.getTimestamp());
		getWritableDatabase().insert(record.getTable().name(), null, values);
	}

	/**
	 * A limit of 0 reads all rows and an empty eventType reads every type, oldest row first.
	 */
	public List<EventRecord> getRecords(TableType table, int limit, String eventType) {
		List<EventRecord> records = new ArrayList<EventRecord>();
		boolean allTypes = eventType == null || eventType.length() == 0;
		// Ordering by the autoincrement _id returns rows in insertion order. A limit of 5 becomes
		// the string "5", and null leaves out the LIMIT clause.
		Cursor cursor = getReadableDatabase().query(table.name(), null, allTypes ? null : "type = ?",
				allTypes ? null : new String[] { eventType }, null, null, "_id", limit > 0 ? "" + limit : null);
		try {
			while (cursor.moveToNext()) {
				EventRecord record = new EventRecord();
				record.setTable(table);
				record.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow("package")));
				record.setEventType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
				record.setData(cursor.getString(cursor.getColumnIndexOrThrow("data")));
				record.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("ts")));
				records.add(record);
			}
		} finally {
			cursor.close();
		}
		return records;
	}

	public void deleteRecords(TableType table) {
		getWritableDatabase().delete(table.name(), null, null);
	}
}
