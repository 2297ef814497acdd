package com.garvofen.common.ralvenia.database.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvofen.common.ralvenia.database.content.BaseTagItem;
import com.garvofen.common.ralvenia.database.content.DateTimeSynchronizationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: the scan history, the generated codes (my codes), and my lists with their
 * entries. Codes are rows keyed by their raw content (the "selected" column); the flags starred,
 * viewed and user_edited hold "true" or "false". Callers hold LOCK around each use.
 */
public class DataBaseUtil extends SQLiteOpenHelper implements BaseTagItem, DateTimeSynchronizationItem {

	public static final Object LOCK = new Object();

	static final String CODE_COLUMNS = _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + RAW_BARCODE + " TEXT, thumb_url TEXT, "
			+ PRODUCT_TITLE + " TEXT, type INTEGER, " + ICON + " TEXT, starred TEXT, viewed TEXT, user_edited TEXT, "
			+ "image TEXT, brand TEXT, position INTEGER, " + CREATE_TIME_MILLISECONDS + " INTEGER, "
			+ LAST_CHANGE_TIME_MILLISECONDS + " INTEGER";

	private final CodesTable historyTable = new CodesTable("history", LAST_CHANGE_TIME_MILLISECONDS + " DESC, " + _ID + " DESC");
	private final CodesTable generatedTable = new CodesTable("generated", "position, " + _ID + " DESC");
	private final ListsTable listsTable = new ListsTable();

	public DataBaseUtil(Context context) {
		super(context, "ralvenia.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE history (" + CODE_COLUMNS + ", UNIQUE (" + RAW_BARCODE + "))");
		db.execSQL("CREATE TABLE generated (" + CODE_COLUMNS + ", UNIQUE (" + RAW_BARCODE + "))");
		db.execSQL("CREATE TABLE lists (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, is_favourites INTEGER, "
				+ "position INTEGER, " + CREATE_TIME_MILLISECONDS + " INTEGER, " + LAST_CHANGE_TIME_MILLISECONDS + " INTEGER)");
		db.execSQL("CREATE TABLE list_items (" + CODE_COLUMNS + ", list_id INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public CodesTable getHistoryTable() {
		return historyTable;
	}

	public CodesTable getGeneratedTable() {
		return generatedTable;
	}

	public ListsTable getListsTable() {
		return listsTable;
	}

	/**
	 * Moves the row at index from to index to among the rows in the given order, the others
	 * keeping theirs; each row then has its index as position.
	 */
	void move(String table, String where, String[] whereArgs, String order, int from, int to) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor rows = db.query(table, new String[] { _ID }, where, whereArgs, null, null, order);
		List<Long> ids = new ArrayList<Long>();
		while (rows.moveToNext()) {
			ids.add(rows.getLong(0));
		}
		rows.close();
		if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size()) {
			return;
		}
		ids.add(to, ids.remove(from));
		for (int i = 0; i < ids.size(); i++) {
			ContentValues position = new ContentValues();
			position.put("position", i);
			db.update(table, position, _ID + "=?", new String[] { String.valueOf(ids.get(i)) });
		}
	}

	/** The history or the generated codes: one row per raw content. */
	public final class CodesTable {
		private final String name;
		private final String order;

		CodesTable(String name, String order) {
			this.name = name;
			this.order = order;
		}

		/**
		 * Writes the row whose keyColumn is keyValue with the values: updated when it exists,
		 * else added (created at createTime). Either way it was last changed at changeTime.
		 */
		public long insertOrUpdate(String keyColumn, String keyValue, ContentValues values, long changeTime, long createTime) {
			ContentValues row = new ContentValues(values);
			row.put(LAST_CHANGE_TIME_MILLISECONDS, changeTime);
			long id = find(keyColumn, keyValue);
			if (id != -1) {
				getWritableDatabase().update(name, row, _ID + "=?", new String[] { String.valueOf(id) });
				return id;
			}
			row.put(CREATE_TIME_MILLISECONDS, createTime);
			row.put("position", firstPosition() - 1);
			return getWritableDatabase().insert(name, null, row);
		}

		/**
		 * Adds the row with all the values when there is none for keyValue; else updates only the
		 * given fields of it. Returns the row's id.
		 */
		public long insertOrUpdateFields(String keyColumn, String keyValue, ContentValues values, List<String> fields) {
			long id = find(keyColumn, keyValue);
			if (id == -1) {
				ContentValues row = new ContentValues(values);
				if (!row.containsKey(CREATE_TIME_MILLISECONDS)) {
					row.put(CREATE_TIME_MILLISECONDS, System.currentTimeMillis());
				}
				row.put("position", firstPosition() - 1);
				return getWritableDatabase().insert(name, null, row);
			}
			ContentValues update = new ContentValues();
			for (String field : fields) {
				if (values.containsKey(field)) {
					update.put(field, values.getAsString(field));
				}
			}
			if (update.size() > 0) {
				getWritableDatabase().update(name, update, _ID + "=?", new String[] { String.valueOf(id) });
			}
			return id;
		}

		public void deleteByValue(String rawData) {
			getWritableDatabase().delete(name, RAW_BARCODE + "=?", new String[] { rawData });
		}

		public void deleteAll() {
			getWritableDatabase().delete(name, null, null);
		}

		/** The rows matching the where clause (all with null), in the table's order. */
		public Cursor getItems(String where) {
			return getReadableDatabase().query(name, null, where, null, null, null, order);
		}

		/** Moves the code at index from to index to (generated codes). */
		public void moveItem(int from, int to) {
			move(name, null, null, order, from, to);
		}

		private long find(String keyColumn, String keyValue) {
			Cursor row = getReadableDatabase().query(name, new String[] { _ID }, keyColumn + "=?", new String[] { keyValue }, null, null, null);
			long id = row.moveToFirst() ? row.getLong(0) : -1;
			row.close();
			return id;
		}

		private long firstPosition() {
			Cursor first = getReadableDatabase().rawQuery("SELECT MIN(position) FROM " + name, null);
			long position = first.moveToFirst() ? first.getLong(0) : 0;
			first.close();
			return position;
		}
	}

	/** My lists (one of them is_favourites = 1) and their entries, each in its own order. */
	public final class ListsTable {
		private static final String LIST_ORDER = "is_favourites DESC, position, " + _ID;
		private static final String ITEM_ORDER = "position, " + _ID;

		/** The new list's id, -1 when a list of that name exists. */
		public long insertList(ContentValues values) {
			ContentValues row = new ContentValues(values);
			long now = System.currentTimeMillis();
			if (!row.containsKey("is_favourites")) {
				row.put("is_favourites", 0);
			}
			row.put(CREATE_TIME_MILLISECONDS, now);
			row.put(LAST_CHANGE_TIME_MILLISECONDS, now);
			Cursor lists = getLists();
			row.put("position", lists.getCount());
			lists.close();
			return getWritableDatabase().insert("lists", null, row);
		}

		/** The lists, the favourites first. */
		public Cursor getLists() {
			return getReadableDatabase().query("lists", null, null, null, null, null, LIST_ORDER);
		}

		/** The list's id, -1 when there is none of that name. */
		public long getListId(String name) {
			Cursor list = getReadableDatabase().query("lists", new String[] { _ID }, "name=?", new String[] { name }, null, null, null);
			long id = list.moveToFirst() ? list.getLong(0) : -1;
			list.close();
			return id;
		}

		private long getFavoritesId() {
			Cursor list = getReadableDatabase().query("lists", new String[] { _ID }, "is_favourites=1", null, null, null, null);
			long id = list.moveToFirst() ? list.getLong(0) : -1;
			list.close();
			return id;
		}

		/** Deletes the list and its entries. */
		public void deleteList(long listId) {
			String[] id = { String.valueOf(listId) };
			getWritableDatabase().delete("list_items", "list_id=?", id);
			getWritableDatabase().delete("lists", _ID + "=?", id);
		}

		public void renameList(String oldName, String newName) {
			ContentValues name = new ContentValues();
			name.put("name", newName);
			name.put(LAST_CHANGE_TIME_MILLISECONDS, System.currentTimeMillis());
			getWritableDatabase().update("lists", name, "name=?", new String[] { oldName });
		}

		/** Moves the list at index from to index to. */
		public void moveList(int from, int to) {
			move("lists", null, null, LIST_ORDER, from, to);
		}

		public int getItemCount(long listId) {
			Cursor count = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM list_items WHERE list_id=?", new String[] { String.valueOf(listId) });
			int items = count.moveToFirst() ? count.getInt(0) : 0;
			count.close();
			return items;
		}

		/**
		 * Adds an entry at the end of the list (the favourites when isFavorites); a list that
		 * holds the code already keeps its entry. Returns the entry's id, -1 without such a list.
		 */
		public long insertItem(String listName, boolean isFavorites, ContentValues values) {
			long listId = isFavorites ? getFavoritesId() : getListId(listName);
			if (listId == -1) {
				return -1;
			}
			String[] key = { String.valueOf(listId), values.getAsString(RAW_BARCODE) };
			Cursor existing = getReadableDatabase().query("list_items", new String[] { _ID }, "list_id=? AND " + RAW_BARCODE + "=?", key, null, null, null);
			long id = existing.moveToFirst() ? existing.getLong(0) : -1;
			existing.close();
			if (id != -1) {
				return id;
			}
			ContentValues row = new ContentValues(values);
			row.put("list_id", listId);
			row.put("position", getItemCount(listId));
			if (!row.containsKey(CREATE_TIME_MILLISECONDS)) {
				row.put(CREATE_TIME_MILLISECONDS, System.currentTimeMillis());
			}
			return getWritableDatabase().insert("list_items", null, row);
		}

		public Cursor getFavoriteItems() {
			return getItems(getFavoritesId());
		}

		public Cursor getItemsByListName(String listName) {
			return getItems(getListId(listName));
		}

		private Cursor getItems(long listId) {
			return getReadableDatabase().query("list_items", null, "list_id=?", new String[] { String.valueOf(listId) }, null, null, ITEM_ORDER);
		}

		public void deleteItem(long rowId) {
			getWritableDatabase().delete("list_items", _ID + "=?", new String[] { String.valueOf(rowId) });
		}

		/** Writes the values into the entry. */
		public void updateItem(long rowId, ContentValues values) {
			getWritableDatabase().update("list_items", values, _ID + "=?", new String[] { String.valueOf(rowId) });
		}

		/** Moves the list's entry at index from to index to. */
		public void moveItem(String listName, boolean isFavorites, int from, int to) {
			long listId = isFavorites ? getFavoritesId() : getListId(listName);
			move("list_items", "list_id=?", new String[] { String.valueOf(listId) }, ITEM_ORDER, from, to);
		}
	}
}
