package com.evriza.capptain.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.util.Map;

/**
 * Stores rows in one SQLite table, and after the first SQLException switches to an in-memory map
 * until close.
 */
public class CapptainStorage implements Closeable {

	public static interface ErrorListener {
		public void onError(String method, Exception e);
	}

	private final DatabaseHelper dbHelper;
	private final ErrorListener errorListener;
	private final Context context;
	private long nextId;
	Map cache;

	public CapptainStorage(Context context, String dbFile, int dbVersion, String tableName, ContentValues columnTypes, ErrorListener errorListener) {
		this.context = context;
		dbHelper = new DatabaseHelper(context, dbFile, dbVersion, tableName, columnTypes);
		this.errorListener = errorListener;
	}

	private ContentValues readValues(Cursor cursor) {
		ContentValues value = new ContentValues();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String columnName = cursor.getColumnName(i);
			if (columnName.equals("id")) {
				// The id is always read from column 0, so the id column must come first.
				value.put(columnName, cursor.getLong(0));
			} else {
				// The sample value's Java type picks the getter. Columns with no entry are read as
				// strings.
				Object columnType = dbHelper.columnTypes.get(columnName);
				if (columnType instanceof byte[]) {
					value.put(columnName, cursor.getBlob(i));
				} else if (columnType instanceof Double) {
					value.put(columnName, cursor.getDouble(i));
				} else if (columnType instanceof Float) {
					value.put(columnName, cursor.getFloat(i));
				} else if (columnType instanceof Integer) {
					value.put(columnName, cursor.getInt(i));
				} else if (columnType instanceof Long) {
					value.put(columnName, cursor.getLong(i));
				} else if (columnType instanceof Short) {
					value.put(columnName, cursor.getShort(i));
				} else {
					value.put(columnName, cursor.getString(i));
				}
			}
		}
		return value;
	}

	private void reportError(String method, SQLException e) {
		// If we catch an SQLException, we don't use DB anymore
		cache = new MemoryCache(this);
		if (errorListener != null) {
			errorListener.onError(method, e);
		}
	}

	private SQLiteDatabase getDatabase() {
		SQLiteDatabase ret;
		try {
			ret = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			// Destroy & re-create the database
			context.deleteDatabase(dbHelper.getDatabaseName());
			// If this retry also throws, the exception reaches the caller, whose catch switches to
			// memory.
			ret = dbHelper.getWritableDatabase();
		}
		return ret;
	}

	final Cursor queryAll() {
		return getDatabase().query(dbHelper.tableName, null, null, null, null, null, null);
	}

	public Long insert(ContentValues value) {
		if (cache == null) {
			try {
				long ret = getDatabase().insertOrThrow(dbHelper.tableName, null, value);
				Cursor allRows = queryAll();
				// Over 300 rows, drop the first one
				if (allRows.getCount() > 300) {
					// Moving from before the first row lands on the first row the query returns,
					// and that row's id is read from column 0.
					allRows.moveToNext();
					delete(allRows.getLong(0));
				}
				allRows.close();
				return ret;
			} catch (SQLException e) {
				reportError("put", e);
			}
		}
		// Reached when memory mode is already on, or after a failed insert switched to it. Ids
		// then count up from nextId, which starts at 0.
		value.put("id", nextId);
		cache.put(nextId, value);
		return nextId++;
	}

	public void delete(long id) {
		if (cache == null) {
			try {
				getDatabase().delete(dbHelper.tableName, "id = " + id, null);
			} catch (SQLException e) {
				reportError("delete", e);
			}
		} else {
			cache.remove(id);
		}
	}

	public boolean isEmpty() {
		EntryIterable entries = entries();
		boolean ret = !entries.iterator().hasNext();
		// The iterable is closed so its cursor is not left open.
		entries.close();
		return ret;
	}

	public boolean update(long id, ContentValues match) {
		if (cache == null) {
			try {
				return getDatabase().update(dbHelper.tableName, match, "id = " + id, null) > 0;
			} catch (SQLException e) {
				reportError("update", e);
			}
		}
		ContentValues value = (ContentValues) cache.get(id);
		if (value == null) {
			return false;
		}
		value.putAll(match);
		return true;
	}

	public ContentValues get(long id) {
		ContentValues ret = null;
		if (cache == null) {
			try {
				Cursor c = getDatabase().query(dbHelper.tableName, null, "id = " + id, null, null, null, null);
				if (c.moveToFirst()) {
					ret = readValues(c);
				}
				c.close();
			} catch (SQLException e) {
				reportError("get", e);
			}
		} else {
			ret = (ContentValues) cache.get(id);
		}
		return ret;
	}

	public EntryIterable entries() {
		return new EntryIterable(this);
	}

	public void clear() {
		if (cache == null) {
			try {
				getDatabase().delete(dbHelper.tableName, null, null);
			} catch (SQLException e) {
				reportError("clear", e);
			}
		} else {
			cache.clear();
		}
	}

	@Override
	public void close() {
		if (cache == null) {
			try {
				getDatabase().close();
			} catch (SQLException e) {
				reportError("close", e);
			}
		} else {
			cache.clear();
			// With cache null again, later calls go back to the database.
			cache = null;
		}
	}
}
