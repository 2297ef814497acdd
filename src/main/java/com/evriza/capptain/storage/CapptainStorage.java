/*
 * Keeps rows of ContentValues in one SQLite table with an "id" key, and falls back to an in-memory
 * map once a database call throws SQLException. Operations check cache: while it is null the
 * database is used, otherwise the map is. reportError makes that switch and tells the listener,
 * after which insert, update and iterator() carry on against the map. The database opens lazily
 * through getDatabase, which deletes and recreates the file if opening fails. Entries are read
 * through get or through EntryIterable, whose cursor the caller closes.
 */
package com.evriza.capptain.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class CapptainStorage implements Closeable {

	/**
	 * Told the operation name, such as "put" for insert, and the SQLException, after storage has
	 * already switched to memory.
	 */
	public static interface ErrorListener {
		public void onError(String method, Exception e);
	}

	private final DatabaseHelper dbHelper;
	private final ErrorListener errorListener;
	private final Context context;
	/**
	 * Id for the next in-memory insert; it starts at 0 and is unrelated to database row ids, so
	 * memory ids can repeat ids the database gave out earlier.
	 */
	private long nextId;
	/**
	 * Null while the database is in use; a MemoryCache once an SQLException was reported, until
	 * close sets it back to null.
	 */
	Map cache;

	public CapptainStorage(Context context, String dbFile, int dbVersion, String tableName, ContentValues columnTypes, ErrorListener errorListener) {
		this.context = context;
		dbHelper = new DatabaseHelper(context, dbFile, dbVersion, tableName, columnTypes);
		this.errorListener = errorListener;
	}

	/**
	 * Picks the cursor getter from the sample value in columnTypes: a Long sample reads getLong,
	 * and an unlisted column or other sample type reads getString. The id is read from column 0,
	 * which holds because onCreate puts id first.
	 */
	private ContentValues readValues(Cursor cursor) {
		ContentValues value = new ContentValues();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String columnName = cursor.getColumnName(i);
			if (columnName.equals("id")) {
				value.put(columnName, cursor.getLong(0));
			} else {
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

	/**
	 * Later calls do not undo this switch; only close in memory mode sets cache back to null, so
	 * the call after it tries the database again.
	 */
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
			// If this retry also throws, the SQLException reaches the calling method's catch,
			// which reports it and switches to memory.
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
					// From before the first row, moveToNext lands on the first row in query order,
					// and column 0 is its id; with 301 rows one is deleted, leaving 300. The
					// memory path has no such cap.
					allRows.moveToNext();
					delete(allRows.getLong(0));
				}
				allRows.close();
				return ret;
			} catch (SQLException e) {
				reportError("put", e);
			}
		}
		// Reached in memory mode or right after reportError switched to it; the caller's value
		// gets "id" written into it, and nextId++ returns the id used before advancing.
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

	/**
	 * Opens and closes a cursor of its own, running one full-table query.
	 */
	public boolean isEmpty() {
		EntryIterable entries = entries();
		boolean ret = !entries.iterator().hasNext();
		entries.close();
		return ret;
	}

	/**
	 * Returns true if any row changed. In memory, match is merged into the stored ContentValues in
	 * place; right after a switch the map is empty, so this returns false.
	 */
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

	/**
	 * Returns null when no row has the id or when the query failed.
	 */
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
		// In memory mode this discards every entry and returns to database mode for the next call.
		if (cache == null) {
			try {
				getDatabase().close();
			} catch (SQLException e) {
				reportError("close", e);
			}
		} else {
			cache.clear();
			cache = null;
		}
	}

	/**
	 * The table: an "id" key first, then one column per entry of columnTypes, typed after its
	 * sample value. A new version starts the table afresh.
	 */
	static final class DatabaseHelper extends SQLiteOpenHelper {
		final String tableName;
		final ContentValues columnTypes;

		DatabaseHelper(Context context, String dbFile, int version, String tableName, ContentValues columnTypes) {
			super(context, dbFile, null, version);
			this.tableName = tableName;
			this.columnTypes = columnTypes;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// For columnTypes {name: "a", size: 1L} this builds CREATE TABLE t (id INTEGER PRIMARY
			// KEY AUTOINCREMENT, name TEXT, size INTEGER); any other sample type becomes TEXT.
			StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (String column : columnTypes.keySet()) {
				Object sample = columnTypes.get(column);
				String type = "TEXT";
				if (sample instanceof byte[]) {
					type = "BLOB";
				} else if (sample instanceof Double || sample instanceof Float) {
					type = "REAL";
				} else if (sample instanceof Integer || sample instanceof Long || sample instanceof Short) {
					type = "INTEGER";
				}
				sql.append(", ").append(column).append(' ').append(type);
			}
			db.execSQL(sql.append(')').toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
			onCreate(db);
		}
	}

	/** The entries by id while the database can't be used. */
	static final class MemoryCache extends LinkedHashMap {
		MemoryCache(CapptainStorage storage) {
			super();
		}
	}

	/**
	 * The entries in id order, read from the database (one cursor, closed by close) or from
	 * memory.
	 */
	public static final class EntryIterable implements Iterable<ContentValues>, Closeable {
		private final CapptainStorage storage;
		private Cursor cursor;

		EntryIterable(CapptainStorage storage) {
			this.storage = storage;
		}

		@Override
		public Iterator<ContentValues> iterator() {
			if (storage.cache == null) {
				try {
					// Each call closes the cursor of the previous iterator, so only the newest
					// iterator from this object stays readable.
					close();
					cursor = storage.queryAll();
					return new Iterator<ContentValues>() {
						// True while a current row waits to be returned; next reads it, then
						// advances.
						private boolean moved = cursor.moveToFirst();

						@Override
						public boolean hasNext() {
							return moved;
						}

						@Override
						public ContentValues next() {
							if (!moved) {
								throw new NoSuchElementException();
							}
							ContentValues value = storage.readValues(cursor);
							moved = cursor.moveToNext();
							return value;
						}
					};
				} catch (SQLException e) {
					storage.reportError("entries", e);
				}
			}
			// A copy of the values, so later map changes do not affect this iteration, though the
			// ContentValues objects are shared with the map. After a fresh switch the map is empty
			// and so is this iterator.
			return new ArrayList<ContentValues>(storage.cache.values()).iterator();
		}

		@Override
		public void close() {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
}
